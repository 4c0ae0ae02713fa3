/*
 * Two credential states, REGISTERING and WELLKNOWN, with no behaviour attached.
 */
package org.rallavan.interfaces;

public enum CredState {
	REGISTERING, WELLKNOWN
}
