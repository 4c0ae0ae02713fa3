package org.rallavan.ziwsh.jvm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.rallavan.ziwsh.intf.DispatchInfo;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Unmarshaller;

/**
 * Stands for a contract: each call (its first argument the context) is marshalled into the
 * unmarshaller, a local service or a beachhead, through the dispatcher.
 */
public class MarshallerProxy implements InvocationHandler {
	private final Class<?> contract;
	private final Unmarshaller svc;
	private final Dispatcher dispatcher;

	private MarshallerProxy(Class<?> contract, Unmarshaller svc, Dispatcher dispatcher) {
		this.contract = contract;
		this.svc = svc;
		this.dispatcher = dispatcher;
	}

	public static <T> T proxy(Class<T> contract, Unmarshaller svc, Dispatcher dispatcher) {
		return contract.cast(Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] { contract }, new MarshallerProxy(contract, svc, dispatcher)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class)
			return ObjectMethods.invoke(proxy, method, args, "MarshallerProxy[" + contract.getName() + "->" + svc + "]");
		EvalContext cx = (EvalContext) args[0];
		return dispatcher.dispatch(cx, new DispatchInfo(svc.begin(cx, method), args));
	}

	/**
	 * toString, hashCode and equals of a proxy, answered without a call.
	 */
	static class ObjectMethods {
		static Object invoke(Object proxy, Method method, Object[] args, String name) {
			switch (method.getName()) {
			case "toString":
				return name;
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return proxy == args[0];
			}
		}
	}
}
