package org.rallavan.server.grizzly;

import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.pelmeren.exceptions.NotImplementedException;

/**
 * Forwards whole text messages and the close of one WebSocket to a WSProcessor, through a
 * responder bound to that socket.
 */
public class GrizzlyTDAWSListener implements WebSocketListener {
	private final GrizzlyWSResponder responder;
	private final WSProcessor processor;
	
	public GrizzlyTDAWSListener(WebSocket socket, WSProcessor processor) {
		this.processor = processor;
		this.responder = new GrizzlyWSResponder(socket);
		// open runs in the constructor, so the processor is opened before this listener is
		// attached and before any message arrives.
		processor.open(responder);
	}

	public void onConnect(WebSocket socket) {
		// nothing to do here
	}

	/**
	 * Fragments, binary messages, pings and pongs all throw here; only whole text frames are
	 * handled.
	 */
	public void onFragment(WebSocket socket, String fragment, boolean last) {
		// we currently don't know what these look like - if you hit this we need to deal with them!
		throw new NotImplementedException();
	}

	public void onFragment(WebSocket socket, byte[] fragment, boolean last) {
		// we currently don't know what these look like - if you hit this we need to deal with them!
		throw new NotImplementedException();
	}

	public void onMessage(WebSocket sock, String text) {
		processor.onText(responder, text);
	}

	public void onMessage(WebSocket socket, byte[] bytes) {
		// we currently don't know what these look like - if you hit this we need to deal with them!
		throw new NotImplementedException();
	}

	public void onPing(WebSocket socket, byte[] bytes) {
		// we currently don't know what these look like - if you hit this we need to deal with them!
		throw new NotImplementedException();
	}

	public void onPong(WebSocket socket, byte[] bytes) {
		// we currently don't know what these look like - if you hit this we need to deal with them!
		throw new NotImplementedException();
	}

	public void onClose(WebSocket ws, DataFrame frame) {
		// Close is given the same responder that open and onText received.
		processor.close(responder);
	}
}
