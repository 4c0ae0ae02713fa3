/*
 * Builds the client side of a WebSocket connection whose handshake is a ZiWSHSecretHandshake
 * carrying the given token and secret; everything else stays as RFC6455Handler does it.
 */
package org.rallavan.ziwsh.jvm;

import java.net.URI;

import org.glassfish.grizzly.websockets.HandShake;
import org.glassfish.grizzly.websockets.rfc6455.RFC6455Handler;

/**
 * The RFC 6455 protocol whose client handshake carries the token and secret.
 */
public class ZiWSHProtocolHandler extends RFC6455Handler {
	private final String token;
	private final String secret;

	public ZiWSHProtocolHandler(boolean maskData, String token, String secret) {
		super(maskData);
		this.token = token;
		this.secret = secret;
	}

	@Override
	public HandShake createClientHandShake(URI uri) {
		return new ZiWSHSecretHandshake(uri, token, secret);
	}
}
