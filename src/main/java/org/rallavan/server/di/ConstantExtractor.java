/*
 * Reads a configuration value written as %name% from the shared items map, under the name the
 * constructor leaves after stripping the percent signs. assertValidity and extract make the same
 * checks in the same order: the first returns a message and the second throws ConfigException. A
 * value that is itself an Extractor is resolved in turn against the same items.
 */
package org.rallavan.server.di;

import java.util.Map;

public class ConstantExtractor implements Extractor {
	private final String token;

	public ConstantExtractor(String token) {
		if (!token.startsWith("%") || !token.endsWith("%"))
			throw new ConfigException("requires a token, not " + token);
		// Example: "%port%" is stored as port.
		this.token = token.substring(1, token.length()-1);
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		Object ret = items.get(token);
		if (ret == null)
			return "there is no definition for " + token;
		else if (ret instanceof Instantiator)
			return token + " is a configured object";
		else if (ret instanceof Extractor)
			return ((Extractor)ret).assertValidity(items);
		else
			return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		Object ret = items.get(token);
		if (ret == null)
			throw new ConfigException("there is no definition for " + token);
		else if (ret instanceof Instantiator)
			throw new ConfigException(token + " is a configured object");
		else if (ret instanceof Extractor)
			return ((Extractor)ret).extract(items);
		else
			return ret;
	}
}
