// Stand-in for the FL runtime's Nil, the empty list: each eval gives a new list that can be added to.
package org.torsarix.jvm.builtin;

import java.util.ArrayList;

import org.torsarix.jvm.FLEvalContext;

public class Nil {
	public static Object eval(FLEvalContext cxt, Object[] args) {
		return new ArrayList<Object>();
	}
}
