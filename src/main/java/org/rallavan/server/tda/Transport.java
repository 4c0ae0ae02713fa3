package org.rallavan.server.tda;

import java.net.URI;

/**
 * One WebSocket connection, which passes its messages on to the receivers added to it.
 */
public interface Transport {
	URI connectionName();

	void send(String text);

	void addReceiver(WSReceiver receiver);

	void close();
}
