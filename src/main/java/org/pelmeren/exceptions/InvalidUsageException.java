/*
 * An unchecked exception that carries only the message it is given.
 */
package org.pelmeren.exceptions;

@SuppressWarnings("serial")
public class InvalidUsageException extends RuntimeException {
	public InvalidUsageException(String msg) {
		super(msg);
	}
}
