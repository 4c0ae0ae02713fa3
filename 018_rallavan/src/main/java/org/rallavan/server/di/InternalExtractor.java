package org.rallavan.server.di;

import java.util.Map;

/**
 * Supplies the name the object is defined under.
 */
public class InternalExtractor implements Extractor {
	private final String name;

	public InternalExtractor(String name) {
		this.name = name;
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		return name;
	}
}
