/*
 * Defers building a handler until a request arrives. Each instantiate call copies the stored
 * items, adds the request's configuration under "TDAConfiguration" and builds a fresh object, so
 * the shared items stay unchanged.
 */
package org.rallavan.server.di;

import java.util.HashMap;
import java.util.Map;

import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;

public class DehydratedHandler<T> implements MakeAHandler<T> {
	private final Instantiatable entry;
	private final Map<String, Object> items;

	public DehydratedHandler(Instantiatable entry, Map<String, Object> items) {
		this.entry = entry;
		this.items = items;
	}

	@Override
	public T instantiate(TDAConfiguration config) throws Exception {
		Map<String, Object> ic = new HashMap<>(items);
		ic.put("TDAConfiguration", config);
		return entry.instantiateSeparate(ic);
	}

	/**
	 * Asks the definition whether it produces a WSProcessor.
	 */
	public boolean isWS() {
		return entry.willBeA(WSProcessor.class, items);
	}
}
