package org.rallavan.server.path;

import org.rallavan.server.di.MakeAHandler;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.TDAConfiguration;

/**
 * Maps paths ("/a/b", "/a/{var}", "/a/*") to the handlers made for them.
 */
public interface PathTree<T> {
	boolean isEmpty();

	void add(String path, MakeAHandler<T> handler);

	T makeHandler(TDAConfiguration config, String path) throws Exception;

	T makeUniqueHandler(TDAConfiguration config) throws Exception;

	void populate(RequestPathParameters instance, String path);
}
