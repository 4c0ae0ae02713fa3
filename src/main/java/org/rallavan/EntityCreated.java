package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Told the entity that was created, then success or failure.
 */
public interface EntityCreated extends IdempotentHandler {
	Object created(FLEvalContext cx, Object[] args);
}
