/*
 * Starts one server for all tests from config/server.json on a free port, with an extra "seed"
 * object added. Seed registers the Greeter service on the server's broker and stores a domain and
 * a security token for "s1.localhost". The tests connect SimpleBroker clients or a plain WebSocket
 * with those credentials and check a round-trip call, thread cleanup after a drop, the close
 * reasons for bad credentials, and a ZiwshWSProcessor built directly for a host that has no
 * domain. Calls gathers a handler's callbacks so a test can wait for them.
 */
package org.rallavan.rallavan.ziwsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.interfaces.CredState;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.server.ServerMain;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.ConnectToWSAPI;
import org.rallavan.ziwsh.jvm.SimpleBroker;

/**
 * The WebSocket API of a server started from a config like the example's, with a session stored
 * for the domain "localhost" and a small service (Seed) registered on its broker.
 */
public class WSAPITest {
	/**
	 * The service contract that Seed registers; a client reaches it through require on its own
	 * broker.
	 */
	public interface Greeter {
		Object greet(EvalContext cx, Object[] args);
	}

	/**
	 * The handler that greet reports back to: one value call, then success.
	 */
	public interface Heard extends IdempotentHandler {
		Object value(EvalContext cx, Object[] args);
	}

	/** Greets as the token's user. Stores the domain and the session "s1.localhost". */
	public static class Seed implements Greeter {
		/**
		 * Static so the processor test can reuse the ID factory the server handed to Seed. It is
		 * set only once the server has built Seed in start.
		 */
		static ZiIdFactory factory;

		public Seed(@Param("broker") ZiwshBroker broker, @Param("txmanager") TxManager txm, @Param("idfactory") ZiIdFactory f) {
			factory = f;
			broker.register(Greeter.class, this);
			UnitOfWork uow = txm.newUnit();
			JVMDomain dom = new JVMDomain(null);
			dom.set("domainName", "localhost");
			// The domain is stored under the unique ID that the factory gives for "rallavan",
			// "localhost", "domain".
			uow.relation(new RelationHandler() {}).create(f.unique("rallavan", "localhost", "domain").toString(), dom);
			// The token's name "s1.localhost" and secret "sec1" are what the tests send, and it
			// names the identity fred.
			RallavanSecurityToken tok = (RallavanSecurityToken) RallavanSecurityToken.eval(null, new Object[] { "s1.localhost", "sec1", CredState.WELLKNOWN, f.simple("rallavan", "localhost", "identity", "fred") });
			uow.relation(new RelationHandler() {}).create(f.simple("security", "localhost", "token", "s1").toString(), tok);
			// Blocks until the unit of work is done, so the domain and token are stored before the
			// constructor returns.
			uow.waitForResult();
		}

		public Object greet(EvalContext cx, Object[] args) {
			((Heard) args[1]).value(cx, new Object[] { args[0] + " " + ((UnitOfWork) cx).trait(RallavanUOW.class).userIdentity() });
			((Heard) args[1]).success(cx);
			return null;
		}
	}

	static class Calls implements Heard {
		final List<Object> got = new ArrayList<>();
		/**
		 * Returns the Boolean from List.add, so the return value says nothing about the call.
		 */
		public synchronized Object value(EvalContext cx, Object[] args) { return got.add(args[0]); }
		public synchronized void success(EvalContext cx) { got.add("success"); }
		public synchronized void failure(EvalContext cx, Object error) { got.add("failure " + error); }

		/**
		 * Nothing calls notify, so this wakes every 100 ms, for at most 50 rounds (about 5 s).
		 * wait releases the monitor, which lets value and success add meanwhile. The list comes
		 * back even if fewer than n items arrived, and the caller's assertion then fails on its
		 * contents.
		 */
		synchronized List<Object> await(int n) throws InterruptedException {
			for (int i = 0; i < 50 && got.size() < n; i++)
				wait(100);
			return got;
		}
	}

	private static GrizzlyTDAServer server;
	private static String uri;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Binding port 0 and closing the socket gives a port that is free now, which the server
		// then takes.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		uri = "ws://localhost:" + port + "/wsapi";
		String example = new String(Files.readAllBytes(new File("config/server.json").toPath()));
		File cfg = File.createTempFile("wsapi", ".json");
		// Swaps the example's 8080 for the free port and puts the seed entry first in "objects".
		// The underscored names refer to the broker, transaction manager and ID factory that the
		// server supplies.
		Files.write(cfg.toPath(), example.replace("8080", Integer.toString(port)).replace("\"objects\": {",
			"\"objects\": { \"seed\": { \"class\": \"" + Seed.class.getName() + "\", \"broker\": \"_broker_\", \"txmanager\": \"_txmanager_\", \"idfactory\": \"_idfactory_\" },").getBytes());
		List<String> errors = new ArrayList<>();
		server = ServerMain.start(cfg, errors::add);
		// start reports each config problem through the callback, so an empty list means the
		// config loaded fully.
		assertEquals("[]", errors.toString());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void aClientCallsAServiceAsTheTokensUserAndHearsBack() throws Exception {
		SimpleBroker client = new SimpleBroker();
		// The credentials match the token stored by Seed.
		client.connectBeachhead(new ConnectToWSAPI(new URI(uri), "s1.localhost", "sec1"), null);
		Calls ok = new Calls();
		client.require(Greeter.class).greet(client.newContext(), new Object[] { "hi", ok });
		// Two items are expected: the greeting from value and then "success".
		assertEquals(Arrays.asList("hi rallavan://localhost/identity/fred", "success"), ok.await(2));
	}

	@Test
	public void aDroppedOrFailedConnectionStopsItsTransport() throws Exception {
		// the client runs in a thread group of its own, which its transports' threads join
		ThreadGroup group = new ThreadGroup("client");
		FutureTask<Object> run = new FutureTask<>(() -> {
			SimpleBroker client = new SimpleBroker();
			client.connectBeachhead(new ConnectToWSAPI(new URI(uri), "s1.localhost", "sec1"), null);
			client.dropBeachhead();
			try {
				// Nothing listens on port 1, so this connection is expected to fail. The exception
				// is dropped because the test only counts the threads left afterwards.
				client.connectBeachhead(new ConnectToWSAPI(new URI("ws://localhost:1/wsapi"), "s1.localhost", "sec1"), null);
			} catch (RuntimeException ex) {
			}
			return null;
		});
		new Thread(group, run).start();
		run.get();
		// Gives the transports' threads up to about 5 s to end before the count is checked.
		for (int i = 0; i < 50 && group.activeCount() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, group.activeCount());
	}

	@Test
	public void aWrongSecretOrUnknownTokenClosesTheSocket() throws Exception {
		// Each pair is refused while the socket opens, and the text compared is the close reason.
		assertEquals("invalid secret", closedWith("s1.localhost", "wrong"));
		assertEquals("invalid token", closedWith("s2.localhost", "sec1"));
	}

	@Test
	public void aHostWithNoDomainEndsTheUnitOfWork() throws Exception {
		UnitOfWork[] uow = new UnitOfWork[1];
		// Captures the unit of work the processor creates, so the test can wait for it and read
		// its error.
		ZiwshWSProcessor p = new ZiwshWSProcessor(new ThreadAwareTxManager(new MemoryTDAStorage(), null) {
			public UnitOfWork newUnit() {
				return uow[0] = super.newUnit();
			}
		}, new BrokerDelegate(Seed.factory), null);
		// The host and token refer to a domain that was never stored, so opening fails inside the
		// unit of work.
		p.provideHost("rallavan.nowhere", 80);
		p.header("X-Rallavan-Token", "s1.nowhere");
		p.open(new Socket());
		uow[0].waitForResult();
		assertTrue(uow[0].hadError());
		// The processor's message sits on the cause of the unit's error, not on the error itself.
		assertEquals("There is no domain nowhere", uow[0].getError().getCause().getMessage());
	}

	/**
	 * A responder that discards everything; the test only looks at the unit of work.
	 */
	static class Socket implements WSResponder {
		public void setDessication(String token) { }
		public void send(String json) { }
		public URI connectionName() { return null; }
		public void close(String reason) { }
	}

	private static String closedWith(String token, String secret) throws Exception {
		CompletableFuture<String> reason = new CompletableFuture<>();
		// The token and secret go as request headers on the opening handshake.
		HttpClient.newHttpClient().newWebSocketBuilder().header("X-RALLAVAN-TOKEN", token).header("X-RALLAVAN-SECRET", secret)
			.buildAsync(URI.create(uri), new WebSocket.Listener() {
				// Completes with the server's close reason; returning null tells the client the
				// message is handled.
				public CompletionStage<?> onClose(WebSocket ws, int status, String why) {
					reason.complete(why);
					return null;
				}
			}).get();
		// Fails with a timeout if the server has not closed the socket within 5 s.
		return reason.get(5, TimeUnit.SECONDS);
	}
}
