/*
 * Flat record of a handler: its local name, interface and implementation class names, plus named
 * properties that HandlerInvoker fills and HandlerCreator reads back to rebuild a handler.
 */
package org.rallavan.ziwsh.jvm;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.rallavan.ziwsh.intf.Dessication;
import org.pelmeren.exceptions.CantHappenException;

public class DessicatedHandler implements Dessication {
	private final String localName;
	private final String intf;
	private final String impl;
	/**
	 * A TreeMap keeps fields() in sorted key order.
	 */
	private final Map<String, Object> props = new TreeMap<String, Object>();

	public DessicatedHandler(String localName, String intf, String impl) {
		this.localName = localName;
		this.intf = intf;
		this.impl = impl;
	}
	
	public String name() {
		return localName;
	}

	@Override
	public String intf() {
		return intf;
	}

	@Override
	public String impl() {
		return impl;
	}
	
	public Set<String> fields() {
		return props.keySet();
	}
	
	public void put(String fld, Object val) {
		props.put(fld, val);
	}

	@Override
	public Object get(String fld) {
		// Checking the key first lets a stored null be returned while an unknown field throws.
		if (!props.containsKey(fld))
			throw new CantHappenException("there is no property " + fld);
		return props.get(fld);
	}

	@Override
	public String toString() {
		return "Handler[" + localName + "]";
	}
}
