/*
 * Receives every WebSocket upgrade through Grizzly's engine and routes it to a receiver built from
 * registered path trees. addWSHandler appends tree/handler pairs to an ordered list. onConnect
 * walks that list until a tree makes a receiver for the request path, then feeds it the host,
 * headers, path parameters and query/post values, according to the interfaces it implements.
 * Finally the socket is wrapped in a transport and handed, with the receiver, to the handler
 * paired with the matching tree; any failure closes the socket.
 */
package org.rallavan.server.grizzly;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.websockets.DefaultWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.ziwsh.intf.WSProcessor;

public class GrizzlyTDAWebSocketHandler extends WebSocketApplication implements CentralServerStore {
	@SuppressWarnings("unused")
	public class TreeHandler {
		private final PathTree<WSProcessor> tree;
		private final NewConnectionHandler<WSReceiver> handler;

		public TreeHandler(PathTree<WSProcessor> tree, NewConnectionHandler<WSReceiver> handler) {
			this.tree = tree;
			this.handler = handler;
		}
		
	}
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	/**
	 * Lookup follows the order of addition, so when two trees both match a path, the one added
	 * earlier wins.
	 */
	private final List<TreeHandler> handlers = new ArrayList<>();

	public GrizzlyTDAWebSocketHandler() {
		WebSocketEngine.getEngine().register("", "/*", this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addWSHandler(PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler) {
		// The unchecked cast lets the stored handler accept the receiver that its paired tree
		// later makes.
		handlers.add(new TreeHandler(tree, (NewConnectionHandler<WSReceiver>) handler));
	}

	@Override
	public void onConnect(WebSocket socket) {
		// The upgrade request read below is only reachable through DefaultWebSocket.
		if (!(socket instanceof DefaultWebSocket))
			throw new RuntimeException("Need a DefaultWebSocket");
		DefaultWebSocket ws = (DefaultWebSocket)socket;
		WSReceiver instance = null;
     	String host = ws.getUpgradeRequest().getServerName();
     	int port = ws.getUpgradeRequest().getServerPort();
		String path = ws.getUpgradeRequest().getPathInfo();
		TreeHandler next = null;
		try {
			// The loop stops at the first tree that returns a receiver; next is left on that tree,
			// whose populate and handler are used below.
			for (Iterator<TreeHandler> trees = handlers.iterator(); instance == null && trees.hasNext(); ) {
				next = trees.next();
				instance = (WSReceiver) next.tree.makeHandler(null, path);
			}
			if (instance == null) {
				logger.error("Could not make handler for " + path);
				ws.close();
				return;
			}
			if (instance instanceof ProvideHostInfo)
				((ProvideHostInfo)instance).provideHost(host, port);
			if (instance instanceof ProvideHeaders) {
				ProvideHeaders ph = (ProvideHeaders) instance;
				Enumeration<String> en = ws.getUpgradeRequest().getHeaderNames();
				while (en.hasMoreElements()) {
					String h = en.nextElement();
					Enumeration<String> headers = ws.getUpgradeRequest().getHeaders(h);
					while (headers.hasMoreElements())
						ph.header(h, headers.nextElement());
				}
			}
			if (instance instanceof RequestPathParameters) {
				RequestPathParameters pp = (RequestPathParameters) instance;
				next.tree.populate(pp, path);
			}
			if (instance instanceof RequestQueryAndPostParameters) {
				RequestQueryAndPostParameters qpp = (RequestQueryAndPostParameters) instance;
				Map<String, String[]> parameters = ws.getUpgradeRequest().getParameterMap();
				for (Map.Entry<String, String[]> pe : parameters.entrySet()) {
					// Each value of a repeated parameter is offered separately, so a=1&a=2 gives
					// two calls.
					for (String v : pe.getValue()) {
						logger.debug("offering parameter " + v + " for " + pe.getKey());
						qpp.stringValue(pe.getKey(), v, ParameterSource.QUERYPOST);
					}
				}
			}
			GrizzlyTDATransport t = new GrizzlyTDATransport(ws);
			// The receiver is handed over only after all the values above have been supplied to
			// it.
			next.handler.newConnection(t, instance);
		} catch (Exception e) {
			// Any exception from building, populating or handing over closes the socket instead of
			// propagating.
			logger.error("Could not make handler for websocket " + path, e);
			ws.close();
		}
	}
	
	@Override
	protected boolean onError(WebSocket socket, Throwable t) {
		logger.info("error on " + socket, t);
		return false;
	}
}
