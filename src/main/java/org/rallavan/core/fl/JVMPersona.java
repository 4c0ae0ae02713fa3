/*
 * Keeps a persona's id and the id of its identity, both fixed at construction, with named string
 * fields that setField adds or replaces.
 */
package org.rallavan.core.fl;

import java.util.Map;
import java.util.TreeMap;

import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

/**
 * A stored persona of an identity, with its fields by name.
 */
public class JVMPersona implements Persona {
	private final ZiId ziid;
	private final ZiId identity;
	/**
	 * A TreeMap, so toString lists the fields sorted by name.
	 */
	private final Map<String, String> fields = new TreeMap<>();

	public JVMPersona(ZiId ziid, ZiId identity) {
		this.ziid = ziid;
		this.identity = identity;
	}

	@Override
	public void setField(String field, String value) {
		fields.put(field, value);
	}

	@Override
	public String toString() {
		return "Persona[" + ziid + " of " + identity + " " + fields + "]";
	}
}
