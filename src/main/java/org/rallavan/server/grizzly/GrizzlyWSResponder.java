/*
 * Lets a processor answer over one websocket: send logs each outgoing text on the "ziwshtext"
 * logger before sending, and close uses the normal closure code with the given reason. A token
 * stored by setDessication is returned by dessicated.
 */
package org.rallavan.server.grizzly;

import java.net.URI;

import org.glassfish.grizzly.websockets.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.WSResponder;
import org.pelmeren.exceptions.NotImplementedException;

public class GrizzlyWSResponder implements WSResponder {
	protected final Logger transport = LoggerFactory.getLogger("ziwshtext");
	private final WebSocket socket;
	/**
	 * Null until setDessication is called.
	 */
	private String token;

	public GrizzlyWSResponder(WebSocket socket) {
		this.socket = socket;
	}

	@Override
	public URI connectionName() {
		throw new NotImplementedException();
	}

	/**
	 * The connection is found again by the token it signed in with.
	 */
	@Override
	public void setDessication(String token) {
		this.token = token;
	}

	@Override
	public String dessicated() {
		return token;
	}

	@Override
	public void send(String text) {
		// The "> " prefix marks outgoing text in the log.
		transport.info("> " + text);
		socket.send(text);
	}

	@Override
	public void close(String reason) {
		socket.close(WebSocket.NORMAL_CLOSURE, reason);
	}
}
