package org.rallavan.ziwsh.intf;

/**
 * A service started for a handler; cancelling the handler cancels it.
 */
public interface ServiceFor {
	void cancel(EvalContext cx);
}
