/*
 * Two-step login: begin yields a provider URL; handleRedirect turns the return into a login id.
 */
package org.rallavan.servlet.oauth;

import java.net.URI;

public interface OAuthFlow {
	URI begin(String userid, IdentityProvider provider);
	String handleRedirect(String userid, URI redirect) throws Exception;
}
