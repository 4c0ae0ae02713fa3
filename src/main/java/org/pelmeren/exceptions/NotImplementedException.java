/*
 * An unchecked exception whose message defaults to "not implemented" when none is given.
 */
package org.pelmeren.exceptions;

@SuppressWarnings("serial")
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super("not implemented");
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
