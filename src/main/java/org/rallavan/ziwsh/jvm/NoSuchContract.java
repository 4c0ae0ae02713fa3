/*
 * Makes a proxy for a contract that fails every call not declared on Object. It reports the
 * failure through the handler found at the end of the arguments when the first argument is a
 * context, and otherwise throws.
 */
package org.rallavan.ziwsh.jvm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.exceptions.CantHappenException;

/**
 * What require gives for a contract that is neither registered nor reachable: every call fails,
 * telling the call's handler (its last argument) when there is one.
 */
public class NoSuchContract implements InvocationHandler {
	private final Class<?> contract;

	private NoSuchContract(Class<?> contract) {
		this.contract = contract;
	}

	public static <T> T forContract(Class<T> contract) {
		return contract.cast(Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] { contract }, new NoSuchContract(contract)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String msg = "there is no service for " + contract.getName() + ":" + method.getName();
		if (method.getDeclaringClass() == Object.class)
			return MarshallerProxy.ObjectMethods.invoke(proxy, method, args, "NoSuchContract[" + contract.getName() + "]");
		// A call with no arguments has no handler. A trailing array is treated as varargs, and its
		// last element is looked at instead.
		Object last = args == null || args.length == 0 ? null : args[args.length-1];
		if (last instanceof Object[] && ((Object[])last).length > 0)
			last = ((Object[])last)[((Object[])last).length-1];
		// Reading args[0] here cannot go out of range, because a handler was found, so args is not
		// empty.
		if (!(last instanceof IdempotentHandler) || !(args[0] instanceof EvalContext))
			throw new CantHappenException(msg);
		((IdempotentHandler)last).failure((EvalContext) args[0], msg);
		return null;
	}
}
