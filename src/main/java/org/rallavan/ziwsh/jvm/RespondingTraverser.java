package org.rallavan.ziwsh.jvm;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.DispatchingTraverser;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Collects the arguments of a reply and calls the named method of the waiting handler with them.
 */
public class RespondingTraverser extends UnmarshalTraverser implements DispatchingTraverser {
	private final IdempotentHandler ih;
	private final String meth;
	private final Dispatcher dispatcher;

	public RespondingTraverser(IdempotentHandler ih, String meth, EvalContext cx, CollectionState state, Dispatcher dispatcher) {
		super(cx, state);
		this.ih = ih;
		this.meth = meth;
		this.dispatcher = dispatcher;
	}

	@Override
	public Object dispatch() {
		dispatcher.invokeName(ih, meth, ret.toArray());
		return null;
	}
}
