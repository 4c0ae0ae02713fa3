package org.rallavan.ziwsh.intf;

/**
 * An object held as a set of named fields.
 */
public interface FieldsContainerWrapper {
	String id();
	Object get(String fld);
	void set(String fld, Object val);
	boolean has(String fld);
}
