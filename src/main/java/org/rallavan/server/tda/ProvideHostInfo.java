package org.rallavan.server.tda;

/**
 * Receives the host name and port the request came in on.
 */
public interface ProvideHostInfo {
	void provideHost(String name, int port);
}
