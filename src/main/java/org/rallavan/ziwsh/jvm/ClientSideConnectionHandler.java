/*
 * Hands each text frame from a client-side websocket to an attached Beachhead, passing the
 * WSResponder given at construction as the reply target. A future tracks connection setup:
 * onConnect completes it with true, failed completes it with the error, and await blocks on it
 * with a timeout. attachBeachhead must run before any message arrives, since onMessage dispatches
 * through that field.
 */
package org.rallavan.ziwsh.jvm;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.impl.FutureImpl;
import org.glassfish.grizzly.utils.Futures;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.WSResponder;
import org.pelmeren.exceptions.NotImplementedException;

public class ClientSideConnectionHandler extends WebSocketAdapter implements CompletionHandler<Connection> {
	/**
	 * Shared by onConnect, failed and await, so await sees whichever outcome happens first.
	 */
	private final FutureImpl<Boolean> completeFuture = Futures.createSafeFuture();
	private static final Logger logger = LoggerFactory.getLogger("ZiwshClient");
	private final WSResponder replyTo;
	private Beachhead beachhead;

	public ClientSideConnectionHandler(WSResponder replyTo) {
		this.replyTo = replyTo;
	}
	
	public void attachBeachhead(Beachhead server) {
		this.beachhead = server;
	}
	
	@Override
	public void onConnect(WebSocket socket) {
		super.onConnect(socket);
		completeFuture.result(Boolean.TRUE);
	}
	
	@Override
	public void onMessage(WebSocket socket, String text) {
		super.onMessage(socket, text);
		logger.info("CSCH Read " + text);
		// No socket is passed on; replies go through the responder given at construction.
		beachhead.dispatch(null, text, replyTo);
	}

	@Override
	public void completed(Connection result) {
		
	}

	@Override
	public void cancelled() {
		logger.info("CSCH cancelled");
		throw new NotImplementedException();
	}

	@Override
	public void failed(Throwable throwable) {
		logger.info("CSCH failed", throwable);
		completeFuture.failure(throwable);
	}

	@Override
	public void updated(Connection result) {
		logger.info("CSCH updated");
		throw new NotImplementedException();
	}

	/**
	 * Throws TimeoutException if neither onConnect nor failed completes the future within cnt
	 * units; a failure comes back as ExecutionException.
	 */
	public void await(int cnt, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		completeFuture.get(cnt, unit);
	}
}
