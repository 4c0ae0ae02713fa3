package org.rallavan.servlet.tda;

/**
 * Receives the request URL without its path.
 */
public interface NeedBaseURI {
	void baseUri(String uri);
}
