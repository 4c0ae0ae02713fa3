/*
 * Turns any throwable into one unchecked WrappedException. wrap first strips nested wrappers and
 * the reflection InvocationTargetException, so the result wraps the innermost cause.
 */
package org.pelmeren.exceptions;

import java.lang.reflect.InvocationTargetException;

/**
 * Carries a checked exception through code that may only throw unchecked ones.
 */
@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
	private WrappedException(Throwable cause) {
		super(cause);
	}

	public static WrappedException wrap(Throwable t) {
		t = unwrapThrowable(t);
		if (t instanceof WrappedException)
			return (WrappedException) t;
		return new WrappedException(t);
	}

	public static Throwable unwrapThrowable(Throwable t) {
		// The loop stops at a wrapper that has no cause, so that wrapper is returned itself and
		// never null.
		while ((t instanceof WrappedException || t instanceof InvocationTargetException) && t.getCause() != null)
			t = t.getCause();
		return t;
	}
}
