/*
 * Converts call arguments between a flat array, with the context first and each argument after it,
 * and a packed pair of the context and an Object[] holding the rest. Marshalling always flattens,
 * so packed calls go out argument by argument. Local invocation packs only when the target
 * method's second and last parameter is exactly Object[].
 */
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
		new ArgListMarshaller(false, true).marshal(cx, di.ux, flat(di.args));
		return di.ux.dispatch();
	}

	@Override
	public void invokeName(IdempotentHandler ih, String method, Object[] args) {
		// The method is found by name through reflection.
		for (Method m : ih.getClass().getMethods())
			if (m.getName().equals(method) && isFLForm(m)) {
				args = pack(args);
				break;
			}
		Reflection.call(ih, method, args);
	}

	@Override
	public Object invoke(Object svc, Method method, Object[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (isFLForm(method))
			args = pack(args);
		return method.invoke(svc, args);
	}

	@Override
	public void marshalArgs(EvalContext cx, MarshallingTraverser m, Object[] args) throws ClassNotFoundException {
		new ArgListMarshaller(false, true).marshal(cx, m, flat(args));
	}

	/**
	 * FL code calls a contract as method(cx, Object[] args): on the wire its args go one by one,
	 * as any other call's do.
	 */
	private static boolean isFLForm(Method m) {
		Class<?>[] ps = m.getParameterTypes();
		return ps.length == 2 && ps[1] == Object[].class;
	}

	private static boolean isFLCall(Object[] args) {
		// The second element must be exactly an Object[], so a String[] there counts as an
		// ordinary argument and is not spread.
		return args != null && args.length == 2 && args[1] != null && args[1].getClass() == Object[].class;
	}

	private static Object[] flat(Object[] args) {
		if (!isFLCall(args))
			return args;
		Object[] rest = (Object[]) args[1];
		// For {cx, [a, b]} this builds {cx, a, b}, of length 3.
		Object[] ret = new Object[rest.length+1];
		ret[0] = args[0];
		System.arraycopy(rest, 0, ret, 1, rest.length);
		return ret;
	}

	private static Object[] pack(Object[] args) {
		if (isFLCall(args))
			return args;
		// Here {cx, a, b} becomes {cx, [a, b]}; args must be non-null and hold at least the
		// context.
		Object[] rest = new Object[args.length-1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		return new Object[] { args[0], rest };
	}
}
