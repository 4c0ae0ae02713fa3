package org.rallavan.server.di;

/**
 * Thrown after an error has already been reported, so that it is not reported again.
 */
public class IgnoreException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
