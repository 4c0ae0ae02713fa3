package org.rallavan.server;

import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.WSProcessor;

/** A TDAServer is a class that sets up a server that manages TDA connections
 * 
 * It must be possible to register a request processor using an HTTP path
 * It must be possible to register a web socket using a path that points at a websocket handler
 * 
 *
 */
public interface TDAServer {
	/** This is called with a PathTree that manages HTTP requests
	 * Each HTTP request will be allocated a RequestProcessor by calling makeHandler on this tree.
	 * 
	 * @param tree path tree that maps the method+path
	 */
	void httpMappingTree(PathTree<RequestProcessor> tree);

	/** This is called with a PathTree that manages WS connections
	 * Each WS request will be allocated a WSProcessor from this tree.
	 * 
	 * @param tree path tree that maps the path
	 */
	void wsMappingTree(CentralServerStore store, PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler);
}
