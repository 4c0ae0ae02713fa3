package org.rallavan.servlet.tda;

/**
 * Thrown by a write made while an earlier one is still waiting for the output to be ready.
 */
public class NotReadyException extends Exception {
	private static final long serialVersionUID = 1L;
}
