package org.pelmeren.utils;

/**
 * A source of randomness handed to the handlers by the configuration.
 */
public interface IRandom {
	void nextBytes(byte[] bytes);
}
