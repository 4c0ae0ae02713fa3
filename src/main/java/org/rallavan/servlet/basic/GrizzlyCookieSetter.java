/*
 * Adapts a Grizzly HTTP cookie to CookieSetter; path changes go to the wrapped cookie, and
 * toString renders its server cookie string.
 */
package org.rallavan.servlet.basic;

import org.glassfish.grizzly.http.Cookie;
import org.rallavan.server.CookieSetter;

public class GrizzlyCookieSetter implements CookieSetter {
	private final Cookie cookie;

	public GrizzlyCookieSetter(Cookie cookie) {
		this.cookie = cookie;
	}

	@Override
	public void setPath(String path) {
		cookie.setPath(path);
	}

	public String toString() {
		return cookie.asServerCookieString();
	}
}
