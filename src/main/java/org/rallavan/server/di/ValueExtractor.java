/*
 * Returns the value it was built with on every extract, whatever the items, and never reports an
 * error from assertValidity.
 */
package org.rallavan.server.di;

import java.util.Map;

/**
 * A literal value from the configuration.
 */
public class ValueExtractor implements Extractor {
	private final Object value;

	public ValueExtractor(Object value) {
		this.value = value;
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		return value;
	}

	@Override
	public String toString() {
		return "Value[" + value + "]";
	}
}
