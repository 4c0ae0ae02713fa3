/*
 * Gives evaluation code its class loader, its broker and a trivial idempotent handler.
 */
package org.rallavan.ziwsh.intf;

public interface EvalContext {
	public ClassLoader getLoader();
	public ZiwshBroker getBroker();
	public IdempotentHandler trivialHandler();
}
