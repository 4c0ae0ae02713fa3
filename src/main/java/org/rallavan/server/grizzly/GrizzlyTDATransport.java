/*
 * Exposes one Grizzly websocket as a Transport: send and close go straight to the socket, and
 * addReceiver wraps the receiver in a GrizzlyTDAWSListener attached to the socket, so incoming
 * text frames reach it from then on.
 */
package org.rallavan.server.grizzly;

import java.net.URI;

import org.glassfish.grizzly.websockets.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.Transport;
import org.rallavan.server.tda.WSReceiver;
import org.pelmeren.exceptions.NotImplementedException;

public class GrizzlyTDATransport implements Transport {
	protected final Logger transport = LoggerFactory.getLogger("ziwshtext");
	private final WebSocket socket;

	public GrizzlyTDATransport(WebSocket socket) {
		this.socket = socket;
	}

	@Override
	public URI connectionName() {
		throw new NotImplementedException();
	}

	@Override
	public void send(String text) {
		socket.send(text);
	}

	@Override
	public void addReceiver(WSReceiver receiver) {
		// TODO: I feel like the receiver should be passed to onMessage, rather than instantiated in the listener
		socket.add(new GrizzlyTDAWSListener(socket, receiver));
		
	}

	@Override
	public void close() {
		socket.close();
	}
}
