/*
 * Receives a socket's open event and its incoming messages, each with finder, context, URI,
 * marshalling and responder.
 */
package org.rallavan.ziwsh.intf;

import org.rallavan.servlet.tda.WSResponder;

public interface ZiwshListenerDelegate {
	public void open(WebSocketFinder wsFinder, EvalContext ctxt, String uri, String marshalling, WSResponder responder); 
	public void handle(WebSocketFinder wsFinder, EvalContext ctxt, String uri, String marshalling, WSResponder responder, String msg); 
}
