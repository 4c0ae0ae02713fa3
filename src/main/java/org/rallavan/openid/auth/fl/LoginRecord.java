package org.rallavan.openid.auth.fl;

/**
 * A user's stored login: the salt and the salted password.
 */
public interface LoginRecord {
	String getSalt();
	String getPassword();
}
