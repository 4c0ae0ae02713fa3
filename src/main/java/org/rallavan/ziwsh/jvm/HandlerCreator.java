/*
 * Rebuilds handlers from their dessicated form. hydrate chooses by implementation name:
 * HandlerInvoker entries are found again through the WebSocketFinder and made into new proxies by
 * createZiwshHandler, while any other implementation class is built locally by reflection. All
 * proxies share one JsonFactory and send calls back over the found responder.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonFactory;

import java.lang.reflect.Proxy;

import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.reflection.Reflection;

/*
 * This gets from the "dessicated form" of an IdempotentHandler back to a rich object:
 * either a proxy that forwards calls over a websocket, or a local handler
 * created by reflection.
 */
public class HandlerCreator {
	private final JsonFactory jf = new JsonFactory();
	private final WebSocketFinder wsf;
	private final Dispatcher dispatcher;
	private final ZiwshBroker broker;
	private final ClassLoader classLoader;
	private final HandlerNameProvider nameProvider;

	public HandlerCreator(WebSocketFinder wsf, Dispatcher dispatcher, ZiwshBroker broker, ClassLoader classLoader, HandlerNameProvider nameProvider) {
		this.wsf = wsf;
		this.dispatcher = dispatcher;
		this.broker = broker;
		this.classLoader = classLoader;
		this.nameProvider = nameProvider;
	}

	public IdempotentHandler hydrate(Dessication dh) throws ClassNotFoundException {
		String impl = dh.impl();
		// This matches what HandlerInvoker._dessication writes: its own class name as impl, with
		// _websocket and _remoteName properties.
		if (HandlerInvoker.class.getName().equals(impl)) {
			String webSocket = (String) dh.get("_websocket");
			WebSocketFinder.Entry entry = wsf.find(webSocket, null);
			// A websocket the finder does not know is an error rather than a null handler.
			if (entry == null)
				throw new CantHappenException("no entry found for " + webSocket);
			return createZiwshHandler(entry.responder(), dh.intf(), (String) dh.get("_remoteName"));
		} else {
			return createLocalHandler(impl, dh);
		}
	}
	
	public IdempotentHandler createZiwshHandler(WSResponder replyTo, String ihclz, String ihid) throws ClassNotFoundException {
		// With a name provider each proxy gets a fresh local name; without one the remote id is
		// reused as the local name.
		String localName;
		if (nameProvider == null)
			localName = ihid;
		else
			localName = nameProvider.newName();
		ClassLoader sl = classLoader;
		// Looks the handler interface up in the configured loader and then in each parent in turn;
		// the proxy implements that interface plus DessicatableHandler so it can be dessicated
		// again.
		while (sl != null) {
			@SuppressWarnings("unchecked")
			final Class<? extends IdempotentHandler> clz = (Class<? extends IdempotentHandler>) Class.forName(ihclz, false, sl);
			if (clz != null)
				return (IdempotentHandler) Proxy.newProxyInstance(classLoader, new Class[] { clz, DessicatableHandler.class },
					new HandlerInvoker(dispatcher, broker, jf, clz, localName, ihid, replyTo));
			sl = sl.getParent();
		}
		throw new CantHappenException("there was no handler class " + ihclz);
	}

	private IdempotentHandler createLocalHandler(String impl, Dessication dh) {
    	// The implementation class is given this creator and the dessication as its arguments.
    	return (IdempotentHandler) Reflection.create(classLoader, impl, new Object[] { this, dh });
	}
}
