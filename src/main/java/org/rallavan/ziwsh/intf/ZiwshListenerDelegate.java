package org.rallavan.ziwsh.intf;

public interface ZiwshListenerDelegate {

	/**
	 * open also receives the secret; handle also receives the data.
	 */
	public void open(WebSocketFinder finder, EvalContext ec, String host, String token, String secret, WSResponder responder);
	public void handle(WebSocketFinder finder, EvalContext ec, String host, String token, WSResponder responder, String data);
	
}
