package org.rallavan.server.tda;

/**
 * Receives the request's HTTP method.
 */
public interface RequestMethod {
	void requestMethod(String methodName);
}
