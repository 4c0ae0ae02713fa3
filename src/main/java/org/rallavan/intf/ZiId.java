package org.rallavan.intf;

public interface ZiId {
	/**
	 * The part of the id that tells it apart within its host.
	 */
	String unique();
}
