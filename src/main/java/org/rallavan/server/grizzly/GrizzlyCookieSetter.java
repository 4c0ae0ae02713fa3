package org.rallavan.server.grizzly;

import org.glassfish.grizzly.http.Cookie;
import org.rallavan.server.CookieSetter;

/** This class wraps the Grizzly Cookie object so it can be set 
 * by a RequestProcessor
 * 
 * @see CookieAware
 * @see Cookie
 *
 */
public class GrizzlyCookieSetter implements CookieSetter {
	private final Cookie cookie;

	public GrizzlyCookieSetter(Cookie cookie) {
		this.cookie = cookie;
	}

	@Override
	public void setPath(String path) {
		// The change applies to the wrapped Grizzly cookie itself.
		cookie.setPath(path);
	}
	
	@Override
	public String toString() {
		// Renders the cookie in its server-side header form.
		return cookie.asServerCookieString();
	}

}
