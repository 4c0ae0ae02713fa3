/*
 * Wraps a handler with a name and a later-bound unique id, forwarding success and failure to the
 * wrapped handler so callers can treat it as the handler itself.
 */
package org.rallavan.ziwsh.jvm;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.NamedIdempotentHandler;

public class IdempotentHandlerWithName implements NamedIdempotentHandler {
	private final String name;
	private final IdempotentHandler wrapped;
	/**
	 * Null until bindIhid is called.
	 */
	private String ihid;

	public IdempotentHandlerWithName(IdempotentHandler wrapped, String name) {
		this.name = name;
		this.wrapped = wrapped;
	}
	
	public String name() {
		return name;
	}

	@Override
	public IdempotentHandler handler() {
		return wrapped;
	}

	@Override
	public String ihid() {
		return ihid;
	}

	@Override
	public void success(EvalContext cx) {
		wrapped.success(cx);
	}

	@Override
	public void failure(EvalContext cx, Object error) {
		wrapped.failure(cx, error);
	}

	@Override
	public NamedIdempotentHandler bindIhid(String uniqueHandler) {
		// Returns itself so binding can be chained where the wrapper is built.
		this.ihid = uniqueHandler;
		return this;
	}
}
