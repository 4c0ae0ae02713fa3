package org.rallavan.ziwsh.jvm;

import org.rallavan.ziwsh.intf.EvalContext;

/**
 * An object that can say whether it is of the named class.
 */
public interface AreYouA {
	boolean _areYouA(EvalContext cxt, String nameOfClass);
}
