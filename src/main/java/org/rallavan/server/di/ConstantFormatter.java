/*
 * Builds a string from a format written as %%text%name%text%%, putting each item's value in place
 * of the name between single percent signs. After the outer %% pairs are stripped, splitting on %
 * puts literal text at even indexes and item names at odd indexes. assertValidity checks only the
 * names and returns the first problem. extract joins all parts and throws ConfigException on the
 * same problems.
 */
package org.rallavan.server.di;

import java.util.Map;

public class ConstantFormatter implements Extractor {
	private final String token;

	public ConstantFormatter(String token) {
		if (!token.startsWith("%%") || !token.endsWith("%%"))
			throw new ConfigException("requires a format string, not " + token);
		this.token = token.substring(2, token.length()-2);
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		String[] parts = token.split("%");
		for (int i=1;i<parts.length;i+=2) {
			Object item = items.get(parts[i]);
			if (item == null)
				return "there is no definition for " + parts[i];
			else if (item instanceof Instantiator)
				return parts[i] + " is a configured object";
			else if (item instanceof Extractor && ((Extractor)item).assertValidity(items) != null)
				return ((Extractor)item).assertValidity(items);
		}
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		StringBuilder sb = new StringBuilder();
		// Example: "%%x%host%y%%" keeps "x%host%y", which splits into [x, host, y], so host is
		// looked up and x and y are copied as they are.
		String[] parts = token.split("%");
		for (int i=0;i<parts.length;i++) {
			if (i % 2 == 0)
				sb.append(parts[i]);
			else {
				Object item = items.get(parts[i]);
				if (item == null)
					throw new ConfigException("there is no definition for " + parts[i]);
				else if (item instanceof Instantiator)
					throw new ConfigException(parts[i] + " is a configured object");
				else if (item instanceof Extractor)
					sb.append(((Extractor)item).extract(items));
				else 
					sb.append(item);
			}
		}
		return sb.toString();
	}
}
