/*
 * Client side of an RFC 6455 WebSocket opening handshake that sends a token and a secret as extra
 * HTTP request headers and reports a 403 reply as a refused connection.
 */
package org.rallavan.ziwsh.jvm;

import java.net.URI;

import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpHeader;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.websockets.HandshakeException;
import org.glassfish.grizzly.websockets.rfc6455.RFC6455HandShake;
import org.pelmeren.exceptions.CantHappenException;

public class ZiWSHSecretHandshake extends RFC6455HandShake {
	private final String token;
	private final String secret;

	public ZiWSHSecretHandshake(URI uri, String token, String secret) {
		super(uri);
		this.token = token;
		this.secret = secret;
	}
	
	@Override
	public HttpContent composeHeaders() {
		HttpContent hc = super.composeHeaders();
		HttpHeader header = hc.getHttpHeader();
		// Both headers go on top of the standard upgrade headers the superclass built, so the
		// server can check the credentials on the upgrade request itself.
		header.addHeader("X-RALLAVAN-TOKEN", token);
		header.addHeader("X-RALLAVAN-SECRET", secret);
		return hc;
	}
	
    @Override
    public void validateServerResponse(HttpResponsePacket response) throws HandshakeException {
    	// A 403 is caught first so a credential refusal names the target location; every other
    	// status, including the expected 101, goes through the standard RFC 6455 checks.
    	if (response.getStatus() == 403)
    		throw new CantHappenException("connection to " + getLocation() + " refused.  Token/secret probably invalid"); 
    	else
    		super.validateServerResponse(response);
    }
}
