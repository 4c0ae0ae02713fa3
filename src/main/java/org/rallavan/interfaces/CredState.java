package org.rallavan.interfaces;

/**
 * REGISTERING is declared first, so ordinal() and compareTo() place it before WELLKNOWN.
 * EMPTY is a session not yet bound to any credential.
 */
public enum CredState {
	REGISTERING, WELLKNOWN, EMPTY
}
