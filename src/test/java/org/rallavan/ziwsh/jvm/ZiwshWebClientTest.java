package org.rallavan.ziwsh.jvm;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.websockets.HandshakeException;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.junit.Test;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.WSResponder;

/**
 * The JVM client against a stand-in WebSocket API: a Grizzly socket whose messages go to a broker's
 * beachhead, refusing the upgrade unless it carries the token "tok" and the secret "sec".
 */
public class ZiwshWebClientTest {
	@Test
	public void aClientBrokerConnectsWithTokenAndSecretAndCallsARemoteService() throws Exception {
		SimpleBroker server = new SimpleBroker();
		server.register(BrokerTest.Echo.class, (cx, v, h) -> h.success(cx));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HttpServer hs = HttpServer.createSimpleServer(null, "localhost", port);
		hs.getListeners().forEach(l -> l.registerAddOn(new WebSocketAddOn()));
		WebSocketApplication app = new WebSocketApplication() {
			public WebSocket createSocket(ProtocolHandler ph, HttpRequestPacket req, WebSocketListener... ls) {
				if (!"tok".equals(req.getHeader("X-RALLAVAN-TOKEN")) || !"sec".equals(req.getHeader("X-RALLAVAN-SECRET")))
					throw new HandshakeException(403, "refused");
				return super.createSocket(ph, req, ls);
			}

			public void onMessage(WebSocket socket, String text) {
				WSResponder r = new WSResponder() {
					public void send(String json) { socket.send(json); }
					public URI connectionName() { return null; }
					public void close(String reason) { socket.close(); }
				};
				Beachhead bh = server.connectBeachhead("client", r);
				bh.dispatch(null, text, r);
			}
		};
		WebSocketEngine.getEngine().register("", "/wsapi", app);
		hs.start();
		try {
			URI uri = new URI("ws://localhost:" + port + "/wsapi");
			SimpleBroker client = new SimpleBroker();
			client.connectBeachhead(new ConnectToWSAPI(uri, "tok", "sec"), null);
			BrokerTest.Heard h = new BrokerTest.Heard();
			client.require(BrokerTest.Echo.class).echo(client.newContext(), "x", h);
			for (int i = 0; i < 50 && h.got.isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(Arrays.asList("success"), h.got);
		} finally {
			WebSocketEngine.getEngine().unregister(app);
			hs.shutdownNow();
		}
	}
}
