/*
 * Adapts a Netty cookie to CookieSetter, so callers can change its path and render it as a header
 * value with Netty's strict server encoder.
 */
package org.rallavan.server.grizzly;

import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import org.rallavan.server.CookieSetter;

public class NettyCookieSetter implements CookieSetter {
	private final Cookie cookie;

	public NettyCookieSetter(Cookie cookie) {
		this.cookie = cookie;
	}

	@Override
	public void setPath(String path) {
		cookie.setPath(path);
	}

	public String toString() {
		return ServerCookieEncoder.STRICT.encode(cookie);
	}
}
