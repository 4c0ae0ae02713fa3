package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Told the value of an item (again whenever it changes), or that it is missing, then success or failure.
 */
public interface DataHandler extends IdempotentHandler {
	Object name();
	Object value(FLEvalContext cx, Object[] args);
	Object missing(FLEvalContext cx, Object[] args);
}
