package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Handed the content of a package file, then success; or failure.
 */
public interface FileProvider extends IdempotentHandler {
	Object file(FLEvalContext cx, Object[] args);
}
