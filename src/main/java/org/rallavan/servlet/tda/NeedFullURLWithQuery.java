package org.rallavan.servlet.tda;

/**
 * Receives the full request URL with its query string.
 */
public interface NeedFullURLWithQuery {
	void fullURLWithQuery(String url);
}
