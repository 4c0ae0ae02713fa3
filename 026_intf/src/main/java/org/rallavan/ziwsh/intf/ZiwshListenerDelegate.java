package org.rallavan.ziwsh.intf;

public interface ZiwshListenerDelegate {

	/**
	 * open and handle take the same arguments; handle also receives the data.
	 */
	public void open(WebSocketFinder finder, EvalContext ec, String reqId, String connectionId, WSResponder responder);
	public void handle(WebSocketFinder finder, EvalContext ec, String reqId, String connectionId, WSResponder responder, String data);
	
}
