package org.rallavan.server.di;

/**
 * Receives each configuration error as it is found.
 */
public interface ErrorHandler {
	void error(String msg);
}
