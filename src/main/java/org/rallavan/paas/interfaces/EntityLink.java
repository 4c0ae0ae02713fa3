/*
 * Exposes the table, hash and range strings that identify a link.
 */
package org.rallavan.paas.interfaces;

public interface EntityLink {
	String table();
	String hash();
	String range();
}
