/*
 * Holds one host string and prints it as UOWH[host].
 */
package org.rallavan.common;

public class UOWHost {
	public final String host;

	public UOWHost(String host) {
		this.host = host;
	}

	@Override
	public String toString() {
		return "UOWH[" + host + "]";
	}
}
