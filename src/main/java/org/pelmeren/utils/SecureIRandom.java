package org.pelmeren.utils;

import java.security.SecureRandom;

/**
 * IRandom over the platform's SecureRandom.
 */
public class SecureIRandom extends SecureRandom implements IRandom {
	private static final long serialVersionUID = 1L;
}
