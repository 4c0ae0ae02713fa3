package org.rallavan.rallavan.ziwsh;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.EvalContextFactory;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.JsonBeachhead;
import org.rallavan.ziwsh.intf.Param;

/**
 * Remembers, for each token, the socket that signed in with it and a beachhead that dispatches
 * its messages to the services registered with the broker, replying through that socket. A later
 * connection with the same token replaces the earlier one.
 */
public class ZiwshWebSocketFinder implements WebSocketFinder {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private final ZiwshBroker broker;
	private final EvalContextFactory factory;
	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	public ZiwshWebSocketFinder(@Param("broker") ZiwshBroker broker, @Param("txmanager") EvalContextFactory factory) {
		this.broker = broker;
		this.factory = factory;
	}

	@Override
	public void remember(EvalContext ec, String token, EntryId id, String secret, WSResponder wsr) {
		JsonBeachhead bh = new JsonBeachhead(this, factory, token, wsr, broker, null);
		logger.info("remembering " + id + " with " + bh);
		entries.put(token, new Entry() {
			@Override
			public void dispatch(EvalContext cx, String json) {
				bh.dispatch(cx, json, wsr);
			}

			@Override
			public WSResponder responder() {
				return wsr;
			}
		});
	}

	/**
	 * The token alone finds the entry: the id is read afresh for each message, so it is not the
	 * object that was remembered.
	 */
	@Override
	public Entry find(String token, EntryId id) {
		return entries.get(token);
	}
}
