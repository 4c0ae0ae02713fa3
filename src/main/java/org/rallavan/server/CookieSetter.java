package org.rallavan.server;

/** The CookieSetter interface represents the ability to set the
 * cookie path.
 *
 */
public interface CookieSetter {
	/**
	 * Only the cookie path can be changed through this interface.
	 */
	void setPath(String path);
}
