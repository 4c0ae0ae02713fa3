package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Told the crobag of entries (present), or that there is none (missing), then success or failure.
 */
public interface CrobagHandler extends IdempotentHandler {
	Object name();
	Object missing(FLEvalContext cx, Object[] args);
	Object present(FLEvalContext cx, Object[] args);
}
