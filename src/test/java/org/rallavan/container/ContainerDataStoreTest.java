/*
 * Tests the container DataStore end to end. Values are put into memory storage in their own units
 * of work, the host side asks for them through ContainerDataStore, and the Told handler records
 * what comes back. Replies arrive on other threads, so await polls for them. The second test also
 * pushes an index change through the storage and checks that the display is told again.
 */
package org.rallavan.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.rallavan.CrobagHandler;
import org.rallavan.DataHandler;
import org.rallavan.common.ZiIdURI;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.services.datastore.PutEntity;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.tdastore.MemoryZiidRangeProvider;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.LoggingIdempotentHandler;
import org.rallavan.ziwsh.jvm.SimpleBroker;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.ContainsCard;
import org.torsarix.jvm.builtin.CroEntry;
import org.torsarix.jvm.builtin.Crobag;
import org.torsarix.jvm.builtin.UpdateDisplay;
import org.torsarix.jvm.container.UpdatesDisplay;

/**
 * The container's DataStore joined to the server's RallavanDataStore by two brokers whose messages
 * go across in memory, each way on a thread of its own, as over a socket.
 */
public class ContainerDataStoreTest {
	private static final String E = "data://example.com/entity/";
	private final MemoryTDAStorage storage = new MemoryTDAStorage();
	private final ThreadAwareTxManager txm = new ThreadAwareTxManager(storage, getClass().getClassLoader());
	/**
	 * The pipe threads write both lists, so both are guarded by the told lock, which await also
	 * takes.
	 */
	private final List<Object> told = new ArrayList<>(), queued = new ArrayList<>();
	private final UpdatesDisplay card = new UpdatesDisplay() {};
	private final ExecutorService toServer = Executors.newSingleThreadExecutor(), toHost = Executors.newSingleThreadExecutor();
	/**
	 * Each message on the server runs in a new unit of work with an identity trait attached.
	 */
	private final SimpleBroker server = new SimpleBroker() {
		public EvalContext newContext() {
			UnitOfWork uow = txm.newUnit();
			uow.trait(RallavanUOW.class, () -> ZiIdURI.fromString("data://example.com/identity/u1"));
			return uow;
		}
	};
	/**
	 * Host contexts record queued messages in queued, which the second test reads to see what was
	 * sent to the display.
	 */
	private final SimpleBroker host = new SimpleBroker() {
		public EvalContext newContext() {
			return new FLEvalContext() {
				public ClassLoader getLoader() { return getClass().getClassLoader(); }
				public ZiwshBroker getBroker() { return host; }
				public IdempotentHandler trivialHandler() { return new LoggingIdempotentHandler(); }
				public void queueMessages(Object msgs) { synchronized (told) { queued.add(msgs); } }
			};
		}
	};
	private final ContainerDataStore cds = new ContainerDataStore();
	private Crobag bag;

	class Pipe implements WSResponder {
		ExecutorService thread;
		Beachhead to;
		Pipe back;
		/**
		 * Each send runs on the pipe's own thread and hands the JSON to the far beachhead, with
		 * the reverse pipe as its responder, so replies travel back the other way.
		 */
		public void send(String json) { thread.execute(() -> to.dispatch(null, json, back)); }
		public URI connectionName() { return null; }
		public void close(String reason) { }
	}

	class Told implements DataHandler, CrobagHandler, ContainsCard {
		public Object name() { return null; }
		public Object value(FLEvalContext cx, Object[] args) { return add("value " + args[0]); }
		public Object missing(FLEvalContext cx, Object[] args) { return add("missing"); }
		public Object present(FLEvalContext cx, Object[] args) {
			// Keeps the Crobag so entries() can list it later, including entries added after the
			// handler was told.
			bag = (Crobag) args[0];
			return add("present" + entries());
		}
		public void success(EvalContext cx) { }
		public void failure(EvalContext cx, Object error) { add("failure " + error); }
		/**
		 * The shared card lets the test check that UpdateDisplay messages point at this handler's
		 * display.
		 */
		public UpdatesDisplay _card() { return card; }
		private String add(String s) { synchronized (told) { told.add(s); } return s; }
	}

	{
		Pipe hs = new Pipe(), sh = new Pipe();
		hs.thread = toServer;
		sh.thread = toHost;
		hs.back = sh;
		sh.back = hs;
		// Each broker's beachhead is built over the pipe toward the other side, and each pipe then
		// targets the beachhead its messages should reach.
		sh.to = host.connectBeachhead("server", hs);
		hs.to = server.connectBeachhead("host", sh);
		host.beachhead(sh.to);
		new RallavanDataStore(server, storage, new ZiIdURLFactory(new MemoryZiidRangeProvider()), getClass().getClassLoader(), new UUIDHandlerNameProvider());
		cds.broker(host);
	}

	@After
	public void stop() {
		toServer.shutdownNow();
		toHost.shutdownNow();
	}

	private String entries() {
		String s = "";
		for (CroEntry ce : bag)
			s += " " + ce.key + "=" + ce.val;
		return s;
	}

	private void store(String key, Object value) {
		UnitOfWork uow = txm.newUnit();
		// An empty RelationHandler is enough here; waitForResult is called so each store finishes
		// before the next step.
		uow.relation(new RelationHandler() {}).create(key, value);
		uow.waitForResult();
	}

	// what the other threads have done once it is what is wanted, or after two seconds
	private <T> T await(Supplier<T> what, T want) throws InterruptedException {
		for (int i = 0; ; i++) {
			synchronized (told) {
				// Returns the last reading even if it never matched, so the assertion shows what
				// actually arrived.
				T got = what.get();
				if (got.equals(want) || i == 100)
					return got;
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void subscribeGivesTheStoredValue() throws Exception {
		// The value is stored before subscribing, so it comes from what is already there.
		store(E + "1", "first");
		cds.subscribe((FLEvalContext) host.newContext(), new Object[] { E + "1", new Told() });
		assertEquals(List.of("value first"), await(() -> new ArrayList<>(told), List.of("value first")));
	}

	@Test
	public void theEntriesOfAnIndexAreFetchedBeforeTheHandlerIsToldAndAnAddedOneUpdatesTheDisplay() throws Exception {
		store("secidx://example.com/arena/apps/byName", Map.of("a", E + "1", "b", E + "2"));
		store(E + "1", "first");
		store(E + "2", "second");
		store(E + "3", "third");
		cds.secondaryIndex((FLEvalContext) host.newContext(), new Object[] { "data://example.com/arena/apps", "byName", List.of(), new Told() });
		assertEquals(List.of("present a=first b=second"), await(() -> new ArrayList<>(told), List.of("present a=first b=second")));
		// The host queues two messages: the string that present returned, then an UpdateDisplay
		// for the card.
		assertEquals(2, await(() -> queued.size(), 2).intValue());
		assertEquals("present a=first b=second", queued.get(0));
		assertSame(card, ((UpdateDisplay) queued.get(1)).card);

		UnitOfWork uow = txm.newUnit();
		// An index change announced by the storage reaches the host as a third queued
		// UpdateDisplay, and the kept bag now also holds c.
		storage.notifySubscribers(uow, "secidx://example.com/arena/apps/byName", new PutEntity.IndexChanged(null, "c", E + "3"));
		assertEquals(3, await(() -> queued.size(), 3).intValue());
		assertSame(card, ((UpdateDisplay) queued.get(2)).card);
		assertEquals(" a=first b=second c=third", entries());
	}
}
