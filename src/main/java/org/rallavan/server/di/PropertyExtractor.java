/*
 * Reads the system property named by a reference with its first character cut off, checking it in
 * assertValidity and reading it again in extract.
 */
package org.rallavan.server.di;

import java.util.Map;

/**
 * "$name" is the value of the system property "name".
 */
public class PropertyExtractor implements Extractor {
	private final String property;

	public PropertyExtractor(String ref) {
		// "$port" names the property "port". An empty ref throws StringIndexOutOfBoundsException.
		this.property = ref.substring(1);
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		if (System.getProperty(property) == null)
			return "there is no property " + property;
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		String ret = System.getProperty(property);
		if (ret == null)
			throw new ConfigException("there is no property " + property);
		return ret;
	}

	@Override
	public String toString() {
		return "Prop[" + property + "]";
	}
}
