package org.rallavan.ziwsh.intf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Decides how a call's arguments are marshalled and how a method is invoked on a service or handler.
 */
public interface Dispatcher {
	Object dispatch(EvalContext cx, DispatchInfo di) throws ClassNotFoundException;
	void invokeName(IdempotentHandler ih, String method, Object[] args);
	Object invoke(Object svc, Method method, Object[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
	void marshalArgs(EvalContext cx, MarshallingTraverser m, Object[] args) throws ClassNotFoundException;
}
