package org.rallavan.servlet.tda;

/**
 * Names the cookies wanted and receives their values.
 */
public interface CookieAware {
	String[] cookiesWanted();

	void cookie(String name, String value);
}
