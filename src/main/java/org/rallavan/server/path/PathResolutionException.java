/*
 * Unchecked exception that carries only a message string.
 */
package org.rallavan.server.path;

public class PathResolutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PathResolutionException(String msg) {
		super(msg);
	}
}
