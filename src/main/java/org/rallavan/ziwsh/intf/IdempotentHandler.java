package org.rallavan.ziwsh.intf;

/**
 * Receives the outcome of a call; it may be told more than once, so what it does must be safe to repeat.
 */
public interface IdempotentHandler {
	void success(EvalContext cx);
	void failure(EvalContext cx, Object error);
}
