package org.rallavan.rallavan.ziwsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.tdastore.Subscriptions;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

/**
 * The WebSocket API on one connection: the host and the token and secret headers of the upgrade
 * request (see ZiWSHSecretHandshake) go to the delegate, on open and with each text message, each
 * time in a new unit of work. The subscriptions made through the connection stop when it closes.
 */
public class ZiwshWSProcessor implements WSReceiver, ProvideHostInfo, ProvideHeaders {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private final TxManager txmanager;
	private final ZiwshListenerDelegate delegate;
	private final WebSocketFinder finder;
	private final Subscriptions subscriptions = new Subscriptions();
	private String host;
	private String token;
	private String secret;

	public ZiwshWSProcessor(@Param("txmanager") TxManager txmanager, @Param("delegate") ZiwshListenerDelegate delegate, @Param("finder") WebSocketFinder finder) {
		this.txmanager = txmanager;
		this.delegate = delegate;
		this.finder = finder;
	}

	@Override
	public void provideHost(String name, int port) {
		this.host = name;
	}

	@Override
	public void header(String name, String value) {
		if (name.equalsIgnoreCase("X-RALLAVAN-TOKEN"))
			token = value;
		else if (name.equalsIgnoreCase("X-RALLAVAN-SECRET"))
			secret = value;
	}

	@Override
	public void open(WSResponder responder) {
		delegate.open(finder, txmanager.newUnit(), host, token, secret, responder);
	}

	@Override
	public void onText(WSResponder responder, String msg) {
		UnitOfWork uow = txmanager.newUnit();
		uow.trait(Subscriptions.class, subscriptions);
		delegate.handle(finder, uow, host, token, responder, msg);
	}

	@Override
	public void error() {
		logger.error("error on the websocket for " + token);
	}

	@Override
	public void close(WSResponder responder) {
		logger.info("closed the websocket for " + token);
		subscriptions.endAll();
	}
}
