package org.rallavan.ziwsh.intf;

/**
 * Lets a traversal test for seen objects and map ids to objects via circle and get.
 */
public interface CollectionState {

	boolean has(Object o);

	void circle(Object _ihid, Object s);

	Object get(Object _ihid);

	Object nextName();

}
