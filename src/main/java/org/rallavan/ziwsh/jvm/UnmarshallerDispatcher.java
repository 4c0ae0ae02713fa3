/*
 * Turns calls arriving by method name or by Method into DispatcherTraverser objects, which collect
 * the arguments and make the call on the held service through the dispatcher.
 */
package org.rallavan.ziwsh.jvm;

import java.lang.reflect.Method;

import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.DispatchingTraverser;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Unmarshaller;
import org.pelmeren.exceptions.CantHappenException;

/**
 * A service registered with the broker: each call on its contract is rebuilt and made on it.
 */
public class UnmarshallerDispatcher<T> implements Unmarshaller {
	private final Class<T> clz;
	private final T svc;
	private final Dispatcher dispatcher;

	public UnmarshallerDispatcher(Class<T> clz, T svc, Dispatcher dispatcher) {
		this.clz = clz;
		this.svc = svc;
		this.dispatcher = dispatcher;
	}

	@Override
	public Object service() {
		return svc;
	}

	@Override
	public DispatchingTraverser begin(EvalContext cx, String contract, String method) {
		// Takes the first public method with that name, so overloads are not told apart; if none
		// matches, it throws.
		for (Method m : clz.getMethods())
			if (m.getName().equals(method))
				return begin(cx, m);
		throw new CantHappenException("there is no method " + method + " in " + clz.getName());
	}

	@Override
	public DispatchingTraverser begin(EvalContext cx, Method method) {
		// Each call gets a fresh CollectingState, so cycle names never reach across calls.
		return new DispatcherTraverser<T>(svc, method, cx, new CollectingState(), dispatcher);
	}

	@Override
	public String toString() {
		return "UnmarshallerDispatcher[" + clz.getName() + "]";
	}
}
