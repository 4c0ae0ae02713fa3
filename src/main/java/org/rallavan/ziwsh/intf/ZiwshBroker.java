/*
 * Declares the broker's contract: typed dependency lookup and registration, picking an
 * unmarshaller by contract name, string keys for idempotent handlers, beachhead connections, and
 * access to the dispatcher, broker name and class loader.
 */
package org.rallavan.ziwsh.intf;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;

public interface ZiwshBroker {
	// Dependency lookup and registration
	<T> T require(Class<T> id);
	<T> T requireFromServer(Class<T> id);
	<T> void register(Class<T> id, T value);
	<T> void registerUnmarshaller(Class<T> atype, Unmarshaller u);

	// Unmarshalling
	Unmarshaller unmarshalTo(String contract);

	// Idempotency
	String uniqueHandler(IdempotentHandler ih);
	/**
	 * Looks a handler up by a String key, the same type that uniqueHandler returns for a handler.
	 */
	IdempotentHandler currentIdem(String uniqueHandler);

	// Connectivity
	JsonSender connectBeachhead(ConnectTo peer, SSLEngineConfigurator config);
	void beachhead(Beachhead beachhead);
	boolean hasBeachhead();
	void dropBeachhead();
	EvalContextFactory creator();

	Dispatcher getDispatcher();

	String brokerName();
	ClassLoader getClassLoader();
}
