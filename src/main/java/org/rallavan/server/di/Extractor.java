package org.rallavan.server.di;

import java.util.Map;

/**
 * Produces a constructor argument from the configured items. assertValidity returns an error
 * message, or null when extract can succeed.
 */
public interface Extractor {
	String assertValidity(Map<String, Object> items);

	Object extract(Map<String, Object> items);
}
