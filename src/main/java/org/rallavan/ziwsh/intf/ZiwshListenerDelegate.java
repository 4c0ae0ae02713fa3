package org.rallavan.ziwsh.intf;

public interface ZiwshListenerDelegate {

	/**
	 * open also receives the secret; handle also receives the data.
	 */
	public void open(WebSocketFinder finder, EvalContext ec, String reqId, String connectionId, String secret, WSResponder responder);
	public void handle(WebSocketFinder finder, EvalContext ec, String reqId, String connectionId, WSResponder responder, String data);
	
}
