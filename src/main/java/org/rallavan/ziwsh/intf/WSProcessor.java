/*
 * Callbacks for a WebSocket's open, text messages, errors and close; error alone gets no
 * responder.
 */
package org.rallavan.ziwsh.intf;

public interface WSProcessor {
	void open(WSResponder responder);
	
	void onText(WSResponder responder, String msg);

	void error();

	void close(WSResponder responder);
}
