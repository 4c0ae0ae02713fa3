package org.rallavan.ziwsh.jvm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.rallavan.ziwsh.intf.DispatchInfo;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.MarshallingTraverser;
import org.pelmeren.reflection.Reflection;

public class ArgDispatcher implements Dispatcher {

	@Override
	public Object dispatch(EvalContext cx, DispatchInfo di) throws ClassNotFoundException {
		// Marshals every argument except args[0] into di.ux, then dispatches.
		new ArgListMarshaller(false, true).marshal(cx, di.ux, di.args);
		return di.ux.dispatch();
	}

	@Override
	public void invokeName(IdempotentHandler ih, String method, Object[] args) {
		// The method is found by name through reflection.
		Reflection.call(ih, method, args);
	}

	@Override
	public Object invoke(Object svc, Method method, Object[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return method.invoke(svc, args);
	}

	@Override
	public void marshalArgs(EvalContext cx, MarshallingTraverser m, Object[] args) throws ClassNotFoundException {
		new ArgListMarshaller(false, true).marshal(cx, m, args);
	}
}
