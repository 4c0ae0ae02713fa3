/*
 * Wraps a ZiwshClientSocket as a WSResponder that holds outgoing JSON until the server accepts the
 * connection. connectionProtocol connects, sends a greetings message and waits up to 2.5 s for
 * onConnectionAccepted to set connected. Until acceptance, send queues messages, and acceptance
 * flushes them in order. The instance monitor guards both the queue and the flag, and waiters
 * block on it; disconnect and onClose clear the flag and wake them.
 */
package org.rallavan.ziwsh.jvm;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.ConnectTo;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.NotImplementedException;

public class ZiwshWebClient implements WSResponder {
	private final static Logger logger = LoggerFactory.getLogger("ZiWSH");
	private final ZiwshClientSocket conn;
	private final List<String> queue = new ArrayList<String>();
	private boolean connected = false;

	public ZiwshWebClient(ZiwshBroker zb, ConnectTo uri, SSLEngineConfigurator sslConfig) {
		this.conn = new ZiwshClientSocket(this, uri, sslConfig);
	}

	public void connectionProtocol() {
		conn.connect();
		synchronized (this) {
			// The greeting goes out while the monitor is held, so the synchronized
			// onConnectionAccepted cannot notify before wait starts; wait then releases the
			// monitor.
			conn.send("{\"action\":\"greetings\"}");
			try {
				wait(2500);
			} catch (InterruptedException ex) {
				logger.info("interrupted");
			}
		}

		// The wait also ends on timeout or interrupt, so the flag alone decides success.
		if (!connected) {
			throw new RuntimeException("we are not connected");
		}
	}

	public void attachBeachhead(Beachhead server) {
		conn.attachBeachhead(server);
	}

	@Override
	public synchronized void send(String json) {
		// The queue must be empty before sending directly, so that new messages line up behind
		// earlier queued ones and keep their order.
		if (connected && conn.isConnected() && queue.isEmpty()) {
			logger.debug("zwc sending " + json);
			conn.send(json);
		} else {
			logger.debug("zwc queueing " + json + " to send when connected");
			queue.add(json);
		}
	}

	public synchronized void onConnectionAccepted() { /* server is indicating that we passed the connection check */
		connected = true;
		logger.debug("connection accepted");
		// If the socket drops mid-flush, the remaining messages stay queued in order.
		while (conn.isConnected() && !queue.isEmpty()) {
			String json= queue.remove(0);
			logger.debug("sending queued " + json);
			conn.send(json);
		}
		this.notifyAll();
	}

	public synchronized boolean isOpen() {
		if (!conn.isConnected())
			return false;
		if (connected)
			return true;
		// Gives a pending acceptance up to one second before answering.
		try {
			wait(1000);
		} catch (InterruptedException e) {
		}
		return conn.isConnected() && connected;
	}

	public void setDessication(String token) {
		throw new NotImplementedException();
	}

	@Override
	public String dessicated() {
		throw new NotImplementedException();
	}

	public synchronized void disconnect() {
		logger.debug("disconnecting");
		conn.close(1000, "invalid token");
		connected = false;
		this.notifyAll();
	}

	public synchronized void onClose() {
		connected = false;
		// The flag is cleared and the socket marked closed before waiters wake, so isOpen and
		// connectionProtocol see the closed state.
		conn.setClosed();
		this.notifyAll();
	}

	public URI connectionName() {
		throw new NotImplementedException();
	}

	public void close(String reason) {
		throw new NotImplementedException();
	}

}
