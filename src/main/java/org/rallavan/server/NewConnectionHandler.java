package org.rallavan.server;

import org.rallavan.server.tda.Transport;

/**
 * Told of each new WebSocket connection with the receiver made for its path.
 */
public interface NewConnectionHandler<T> {
	void newConnection(Transport transport, T receiver);
}
