/*
 * An unchecked exception that carries only the message it is given.
 */
package org.pelmeren.exceptions;

@SuppressWarnings("serial")
public class CantHappenException extends RuntimeException {
	public CantHappenException(String msg) {
		super(msg);
	}
}
