// Stand-in for the FL runtime's False.
package org.torsarix.jvm.builtin;

import org.torsarix.jvm.FLEvalContext;

public class False {
	public static Object eval(FLEvalContext cxt, Object[] args) {
		return Boolean.FALSE;
	}
}
