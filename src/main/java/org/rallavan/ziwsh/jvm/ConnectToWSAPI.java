/*
 * Holds a websocket URI with a token and secret as fixed connection details for a broker; toString
 * shows the URI and token but leaves the secret out.
 */
package org.rallavan.ziwsh.jvm;

import java.net.URI;

import org.rallavan.ziwsh.intf.ConnectTo;

public class ConnectToWSAPI implements ConnectTo {
	private final URI wsuri;
	private final String token;
	private final String secret;

	public ConnectToWSAPI(URI wsuri, String token, String secret) {
		this.wsuri = wsuri;
		this.token = token;
		this.secret = secret;
	}

	@Override
	public URI getURI() {
		return wsuri;
	}

	@Override
	public String token() {
		return token;
	}

	@Override
	public String secret() {
		return secret;
	}
	
	@Override
	public String toString() {
		return wsuri + " [token:" + token + "]";
	}
}
