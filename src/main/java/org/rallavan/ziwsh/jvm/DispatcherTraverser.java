/*
 * Calls one method on a service with the arguments collected by UnmarshalTraverser, passing them
 * to the Dispatcher and turning any failure into a failure callback on a trailing handler
 * argument.
 */
package org.rallavan.ziwsh.jvm;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.DispatchingTraverser;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.NamedIdempotentHandler;
import org.pelmeren.exceptions.WrappedException;

public class DispatcherTraverser<T> extends UnmarshalTraverser implements DispatchingTraverser {
	private static final Logger logger = LoggerFactory.getLogger("Ziwsh");
	protected final T svc;
	private final Method method;
	private final Dispatcher dispatcher;

	public DispatcherTraverser(T svc, Method method, EvalContext cx, CollectionState state, Dispatcher dispatcher) {
		super(cx, state);
		this.svc = svc;
		this.method = method;
		this.dispatcher = dispatcher;
	}
	
	@Override
	public Object dispatch() {
		Object rets = null;
		try {
			logger.debug("Invoking " + svc.getClass().getName() + "." + method.getName() + " on " + ret.size() + " args");
			Object[] args = ret.toArray();
			// The first collected argument must be the EvalContext; the callee gets a sub-context
			// bound to this service in its place.
			EvalContext ec = ((EvalContext)args[0]).bindSubContext(svc);
			args[0] = ec;
			// A mock contract keeps the named wrapper, while a real service gets the bare handler
			// it wrapped.
			if (!ec.isMockContract(svc)) {
				if (args[args.length-1] instanceof NamedIdempotentHandler)
					args[args.length-1] = ((NamedIdempotentHandler)args[args.length-1]).handler();
			}
			rets = dispatcher.invoke(svc, method, args);
		} catch (Throwable t) {
			Throwable t1 = WrappedException.unwrapThrowable(t);
			logger.error("error invoking " + svc.getClass().getName() + "." + method.getName() + " on " + ret.size() + " args", t1);
			// On failure the last collected argument, if it is a handler, gets the unwrapped
			// error's text with the first collected context rather than the sub-context, and null
			// is returned.
			Object ih = ret.get(ret.size()-1);
			if (ih instanceof NamedIdempotentHandler)
				((NamedIdempotentHandler)ih).handler().failure((EvalContext) ret.get(0), t1.toString());
			else if (ih instanceof IdempotentHandler)
				((IdempotentHandler)ih).failure((EvalContext) ret.get(0), t1.toString());
		}
		return rets;
	}
}
