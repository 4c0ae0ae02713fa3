/*
 * The constructor builds an OAuth2 client from the authorization and token URLs, the client id and
 * secret, and the redirect URI. It decodes each entry of keys from base64 into an RSA public key.
 * Only then does it register itself with providers under baseName, so an object whose setup threw
 * is never registered.
 */
package org.rallavan.servlet.oauth;

import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.dmfs.oauth2.client.BasicOAuth2AuthorizationProvider;
import org.dmfs.oauth2.client.BasicOAuth2Client;
import org.dmfs.oauth2.client.BasicOAuth2ClientCredentials;
import org.dmfs.oauth2.client.OAuth2Client;
import org.dmfs.rfc3986.encoding.Precoded;
import org.dmfs.rfc3986.uris.LazyUri;
import org.dmfs.rfc5545.Duration;
import org.pelmeren.exceptions.WrappedException;
import org.rallavan.ziwsh.intf.Param;

/**
 * An OpenID Connect sign-in provider: its OAuth2 client (endpoints, client id and secret, the
 * redirect URI), its name, and the public keys (base64 X.509) its id_tokens are signed with.
 */
public class IdentityProvider {
	public final OAuth2Client client;
	public final String baseName;
	/**
	 * All keys are RSA and are kept in the order the config lists them.
	 */
	public final List<PublicKey> keys = new ArrayList<>();

	public IdentityProvider(@Param("providers") OAuthProviders providers, @Param("name") String baseName, @Param("authorizationUrl") String authUrl,
			@Param("tokenUrl") String tokenUrl, @Param("clientId") String clientId, @Param("clientSecret") String clientSecret,
			@Param("redirectUri") String redirectUri, @Param("keys") JSONArray keys) {
		this.baseName = baseName;
		// URI.create throws IllegalArgumentException for a malformed URL. The redirect URI is
		// wrapped as Precoded, so it is taken as already percent-encoded.
		this.client = new BasicOAuth2Client(new BasicOAuth2AuthorizationProvider(URI.create(authUrl), URI.create(tokenUrl), new Duration(1, 0, 3600)),
			new BasicOAuth2ClientCredentials(clientId, clientSecret), new LazyUri(new Precoded(redirectUri)));
		try {
			// Any bad base64 or non-RSA key aborts the whole constructor with a wrapped exception.
			for (int i = 0; i < keys.length(); i++)
				this.keys.add(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.getString(i)))));
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
		// A later provider with the same name replaces this one in the map.
		providers.add(this);
	}
}
