package org.rallavan.ziwsh.intf;

import java.lang.reflect.Method;

/**
 * Receives calls on a contract as a stream of marshalled arguments.
 */
public interface Unmarshaller {
	Object service();
	DispatchingTraverser begin(EvalContext cx, String clz, String method);
	DispatchingTraverser begin(EvalContext cx, Method method);
}
