/*
 * Routes websocket connections to receivers built from registered path trees. The constructor
 * registers this application with Grizzly's engine for all paths. addWSHandler appends trees in
 * order. onConnect tries them against the upgrade request's path until one builds a receiver, then
 * wraps the socket in a transport and hands both to that tree's connection handler. Both maps are
 * keyed by socket: onConnect fills them, and onClose removes both entries and closes the receiver
 * with its transport.
 */
package org.rallavan.server.grizzly;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.DefaultWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.WSProcessor;

public class GrizzlyTDAWebSocketHandler extends WebSocketApplication implements CentralServerStore {
	public class TreeHandler {
		private final PathTree<WSProcessor> tree;
		private final NewConnectionHandler<WSReceiver> handler;

		public TreeHandler(PathTree<WSProcessor> tree, NewConnectionHandler<WSReceiver> handler) {
			this.tree = tree;
			this.handler = handler;
		}
	}

	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final Map<WebSocket, GrizzlyTDATransport> transports = new ConcurrentHashMap<WebSocket, GrizzlyTDATransport>();
	private final Map<WebSocket, WSProcessor> processors = new ConcurrentHashMap<WebSocket, WSProcessor>();
	/**
	 * Trees are tried in the order they were added, and the first one that makes a handler wins.
	 */
	private final List<TreeHandler> handlers = new ArrayList<TreeHandler>();

	public GrizzlyTDAWebSocketHandler() {
		WebSocketEngine.getEngine().register("", "/*", this);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addWSHandler(PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler) {
		// The raw cast lets a handler for any receiver subtype be stored as one for WSReceiver.
		handlers.add(new TreeHandler(tree, (NewConnectionHandler) handler));
	}

	public void onConnect(WebSocket socket) {
		if (!(socket instanceof DefaultWebSocket))
			throw new RuntimeException("Need a DefaultWebSocket");
		DefaultWebSocket ws = (DefaultWebSocket) socket;
		try {
			WSReceiver instance = null;
			String path = ws.getUpgradeRequest().getPathInfo();

			Iterator<TreeHandler> trees = handlers.iterator();
			TreeHandler next = null;
			// The loop stops at the first non-null receiver, leaving next on the tree that made
			// it; with trees A and B where only B matches "/chat", B's tree and handler are used.
			while (instance == null && trees.hasNext()) {
				next = trees.next();
				instance = (WSReceiver) next.tree.makeHandler(null, path);
			}

			if (instance == null) {
				logger.error("Could not make handler for " + path);
				ws.close();
				return;
			}

			// Path parameters are filled from the same tree that matched.
			if (instance instanceof RequestPathParameters)
				next.tree.populate((RequestPathParameters) instance, path);

			GrizzlyTDATransport t = new GrizzlyTDATransport(ws);
			// The transport is stored before newConnection, so onClose can still remove it if
			// newConnection throws.
			transports.put(socket, t);

			next.handler.newConnection(t, instance);
			// The receiver is recorded only after newConnection returns; if that throws, onClose
			// finds no processor and closes nothing.
			processors.put(socket, instance);
		} catch (Exception e) {
			// Any failure is logged and the socket closed, as when no tree makes a handler; onClose
			// then drops the transport.
			logger.error("Could not make handler for websocket", e);
			ws.close();
		}
	}

	public void onClose(WebSocket socket, DataFrame frame) {
		logger.info("closed " + socket);
		GrizzlyTDATransport t = transports.remove(socket);
		WSProcessor ws = processors.remove(socket);
		if (ws != null)
			ws.close(t);
	}

	protected boolean onError(WebSocket socket, Throwable t) {
		logger.info("error on " + socket, t);
		return false;
	}
}
