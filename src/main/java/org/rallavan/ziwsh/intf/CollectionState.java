/*
 * Declares a membership test, keyed get, circle taking a key and value, and nextName.
 */
package org.rallavan.ziwsh.intf;

public interface CollectionState {

	boolean has(Object o);

	void circle(Object key, Object val);

	Object get(Object key);

	Object nextName();

}
