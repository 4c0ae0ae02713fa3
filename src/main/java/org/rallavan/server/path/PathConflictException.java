/*
 * Unchecked exception that carries only a message string.
 */
package org.rallavan.server.path;

public class PathConflictException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PathConflictException(String msg) {
		super(msg);
	}
}
