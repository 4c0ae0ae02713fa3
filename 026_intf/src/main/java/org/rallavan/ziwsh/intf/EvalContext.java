package org.rallavan.ziwsh.intf;

/**
 * Gives callees the loader, broker and default idempotent handler through one object.
 */
public interface EvalContext {
	ClassLoader getLoader();
	ZiwshBroker getBroker();
	IdempotentHandler trivialHandler();
}
