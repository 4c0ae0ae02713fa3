package org.rallavan.intf;

public interface ZiIdFactory {
	/**
	 * Takes no id argument, unlike simple, so the factory supplies the id.
	 */
	ZiId nextInSequence(String system, String scheme);
	ZiId simple(String system, String scheme, String id);
}
