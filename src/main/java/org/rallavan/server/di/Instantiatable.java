package org.rallavan.server.di;

import java.util.Map;
import java.util.Set;

/**
 * A configured object: checked against the other items, then created once (a singleton) or once
 * per use.
 */
public interface Instantiatable {
	String getName();

	boolean willBeA(Class<?> parent, Map<String, Object> items);

	Set<ReferenceExtractor> getReferences();

	void assertValidity(Map<String, Object> items, ErrorHandler eh);

	void instantiateSingleton(Map<String, Object> items) throws Throwable;

	<T> T instantiateSeparate(Map<String, Object> items);

	void provideMe(Object inst, Map<String, Object> items);

	boolean hasInstance();

	<T> T getInstance();
}
