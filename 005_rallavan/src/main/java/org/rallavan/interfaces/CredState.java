package org.rallavan.interfaces;

/**
 * REGISTERING is declared first, so ordinal() and compareTo() place it before WELLKNOWN.
 */
public enum CredState {
	REGISTERING, WELLKNOWN
}
