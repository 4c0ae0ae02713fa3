package org.rallavan.ziwsh.intf;

/**
 * The stored form of a handler: the interface it implements, the class that rebuilds it and its properties.
 */
public interface Dessication {
	String intf();
	String impl();
	Object get(String fld);
}
