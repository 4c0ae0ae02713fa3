package org.rallavan.ziwsh.intf;

import java.util.Map;

import org.pelmeren.exceptions.WrappedException;

/**
 * Gives callees the loader, broker and default idempotent handler through one object.
 */
public interface EvalContext {
	ClassLoader getLoader();
	ZiwshBroker getBroker();
	IdempotentHandler trivialHandler();

	/**
	 * The context a service is called in; a context with no notion of the callee is its own.
	 */
	default EvalContext bindSubContext(Object svc) {
		return this;
	}

	/**
	 * Mocked contracts keep the named handler wrapper; no service is a mock unless the context knows it.
	 */
	default boolean isMockContract(Object svc) {
		return false;
	}

	/**
	 * Rebuilds a Wireable sent as _wireable: its "_class" names a class with a static fromWire(EvalContext, Map).
	 */
	default Wireable fromWire(ClassLoader loader, ObjectMarshalling om, Map<String, Object> fields) throws ClassNotFoundException {
		Class<?> clz = Class.forName((String) fields.get("_class"), true, loader);
		try {
			return (Wireable) clz.getMethod("fromWire", EvalContext.class, Map.class).invoke(null, this, fields);
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
