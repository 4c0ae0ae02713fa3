package org.rallavan.ziwsh.intf;

import java.net.URI;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;

/* A broker hands off the tricky task of deciding how the program "should" 
 * work to the broker
 */
public interface ZiwshBroker {

	/**
	 * This is a key method, in that it requires an object of the given class and attempts to return a valid one
	 */
	<T>T require(Class<T> clz);

	/**
	 * Register an object by class
	 */
	<T>void register(Class<T> clz, T handle);
	
	/* A beachhead is a mediated way of talking and interacting with and calling the cloudlet.
	 */
	
	/** Obtain the unmarshaller for the named entry point
	 *
	 * @param entry the entry point
	 * @return the unmarshaller for that entry point
	 */
	Unmarshaller unmarshalTo(String entry);

	/**
	 * This method is tricky.  It recognizes that requests can be retried (or got more than once)
	 * It should know what to do in those cases ...
	 * @param handler the actual handler for this command
	 * @return the id generated for this handler.  repeated calls with the *same* handler will
	 * return the same id
	 */
	String uniqueHandler(IdempotentHandler handler);
	
	/**
	 * Looks up a handler by the id that uniqueHandler returned. Because repeated calls with the
	 * same handler return the same id, a retried request resolves to the handler already
	 * registered.
	 */
	IdempotentHandler currentIdem(String idem);

	/**
	 * This connects to the API backend and returns a JsonSender that:
	 *    can be unmarshalled 
	 *    maintains the WebSocket on the backend
	 * @param uri the URI of the backend
	 * @param engConfig the SSL configuration to access this
	 * @return a valid JsonSender
	 */
	JsonSender connectBeachhead(URI uri, SSLEngineConfigurator engConfig);
	
	/**
	 * Remember this as the current beachhead
	 */
	void beachhead(Unmarshaller bh);
	
	/**
	 * Lets callers check whether a beachhead is remembered before relying on one being set.
	 */
	boolean hasBeachhead();
	
	/**
	 * Forgets the beachhead remembered through beachhead(), the counterpart to registering one
	 * there.
	 */
	void dropBeachhead();

	/**
	 * Access the object capable of creating evaluation contexts
	 */
	EvalContextFactory creator();
}
