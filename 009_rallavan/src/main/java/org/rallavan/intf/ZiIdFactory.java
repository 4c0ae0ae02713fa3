/*
 * Contract producing ZiId values from a domain and path; one method also takes a type string.
 */
package org.rallavan.intf;

public interface ZiIdFactory {
	ZiId nextInSequence(String domain, String path);
	ZiId simple(String domain, String path, String type);
}
