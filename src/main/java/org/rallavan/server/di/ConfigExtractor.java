package org.rallavan.server.di;

import java.util.Map;

/**
 * Supplies the per-request TDAConfiguration that DehydratedHandler puts in the items.
 */
public class ConfigExtractor implements Extractor {
	@Override
	public String assertValidity(Map<String, Object> items) {
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		return items.get("TDAConfiguration");
	}
}
