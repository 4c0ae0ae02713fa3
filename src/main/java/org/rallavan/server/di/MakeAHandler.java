package org.rallavan.server.di;

import org.rallavan.servlet.tda.TDAConfiguration;

/**
 * Makes a new handler for each request a path tree routes to it.
 */
public interface MakeAHandler<T> {
	T instantiate(TDAConfiguration config) throws Exception;
}
