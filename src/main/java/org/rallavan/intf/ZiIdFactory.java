/*
 * Builds ZiIds from scheme, host and type, uniquely, sequentially or by given id.
 */
package org.rallavan.intf;

public interface ZiIdFactory {
	ZiId unique(String scheme, String host, String type);
	ZiId nextInSequence(String scheme, String host, String type);
	ZiId simple(String scheme, String host, String type, String id);
	void taken(String name);
}
