package org.rallavan.ziwsh.intf;

/**
 * A handler that can be reduced to a Dessication, to be rebuilt later by name.
 */
public interface DessicatableHandler {
	String _handlerID();
	Dessication _dessication();
}
