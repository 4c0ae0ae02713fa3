/*
 * Unchecked exception that carries only a message string.
 */
package org.rallavan.server.path;

public class NoHandlerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoHandlerException(String msg) {
		super(msg);
	}
}
