package org.rallavan.servlet.tda;

/**
 * Receives each request header value.
 */
public interface ProvideHeaders {
	void header(String name, String value);
}
