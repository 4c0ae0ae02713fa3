/*
 * Drives RallavanDataStore through the DataStore interface that its broker provides. call runs
 * each request in a new unit of work whose traits give the host test.com and the current value of
 * user, waits for it, and returns what the Calls handlers recorded in the shared calls list. The
 * tests cover put and subscribe, arenas, benches, personas and personal arenas, per-user data
 * through my and putMy, secondary keysets and indexes, a missing identity, and the same calls over
 * the WebSocket API of a running server. JUnit makes a new instance for each test, so storage
 * starts empty every time.
 */
package org.rallavan.services.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.pelmeren.exceptions.NotImplementedException;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.CroEntry;
import org.torsarix.jvm.builtin.Crobag;
import org.torsarix.jvm.builtin.TypeOf;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.CrobagUpdateHandler;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.DomainKey;
import org.rallavan.EntityCreated;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.StoredRallavanCore;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.intf.ZiId;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.storage.memory.Stored;
import org.rallavan.tdastore.MemoryZiidRangeProvider;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.ConnectToWSAPI;
import org.rallavan.ziwsh.jvm.SimpleBroker;
import org.rallavan.ziwsh.jvm.ZiwshWebClient;
import org.rallavan.rallavan.ziwsh.WSAPITest;
import org.rallavan.server.ServerMain;
import org.rallavan.server.grizzly.GrizzlyTDAServer;

// RallavanDataStore called through the broker in units of work run as a user
public class DataStoreTest {
	private final MemoryTDAStorage storage = new MemoryTDAStorage();
	/**
	 * All units of work, from call, store and the tests, come from this manager over the same
	 * storage.
	 */
	private final ThreadAwareTxManager txm = new ThreadAwareTxManager(storage, getClass().getClassLoader());
	private final ZiIdURLFactory factory = new ZiIdURLFactory(new MemoryZiidRangeProvider());
	private final SimpleBroker broker = new SimpleBroker();
	private final DataStore ds;
	/**
	 * Not final: the RallavanUOW trait in call reads this field, so changing it changes the user
	 * of later calls.
	 */
	private ZiId user = factory.simple("data", "test.com", "identity", "u1");
	/**
	 * Synchronized because handlers can be called from other threads, as in the WebSocket test.
	 */
	private final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

	public DataStoreTest() {
		// The new store is not kept; the test depends on its constructor making DataStore
		// available from the broker.
		new RallavanDataStore(broker, storage, factory, getClass().getClassLoader(), null);
		ds = broker.require(DataStore.class);
	}

	/**
	 * An FL-style entity whose _field_ methods give v, packageName and version to the store's key
	 * and index code.
	 */
	public static class Thing extends JVMFieldsContainerWrapper {
		public Thing(FLEvalContext cx) {
			super(cx, Thing.class.getName());
		}

		public Object _field_v(FLEvalContext cx, Object[] args) {
			return get("v");
		}

		public Object _field_packageName(FLEvalContext cx, Object[] args) {
			return get("packageName");
		}

		public Object _field_version(FLEvalContext cx, Object[] args) {
			return get("version");
		}
	}

	/**
	 * Each callback appends one line to the shared calls list, so earlier handlers that are still
	 * subscribed show up in later results.
	 */
	public class Calls implements DataHandler, EntityCreated, CrobagUpdateHandler {
		public Object name() {
			return null;
		}

		public Object value(FLEvalContext cx, Object[] args) {
			// Returns the Boolean from List.add; only the recorded line matters.
			return calls.add("value " + ((JVMFieldsContainerWrapper) args[0]).get("v"));
		}

		public Object missing(FLEvalContext cx, Object[] args) {
			return calls.add("missing");
		}

		public Object created(FLEvalContext cx, Object[] args) {
			return calls.add("created " + ((JVMFieldsContainerWrapper) args[0]).id());
		}

		public Object present(FLEvalContext cx, Object[] args) {
			// Lists the entries of the crobag it is shown as "key=val", in the bag's order.
			for (CroEntry ce : (Crobag) args[0])
				calls.add(ce.key + "=" + ce.val);
			return null;
		}

		public Object addkey(FLEvalContext cx, Object[] args) {
			return calls.add("add " + args[0] + "=" + args[1]);
		}

		public Object removekey(FLEvalContext cx, Object[] args) {
			return calls.add("remove " + args[0]);
		}

		public void success(EvalContext cx) {
			calls.add("success");
		}

		public void failure(EvalContext cx, Object error) {
			calls.add("failure " + error);
		}
	}

	/**
	 * calls is cleared first, and a copy is returned so that later clears do not change what the
	 * test asserts on.
	 */
	private List<Object> call(Consumer<FLEvalContext> c) {
		calls.clear();
		UnitOfWork uow = txm.newUnit();
		uow.trait(UOWHost.class, new UOWHost("test.com"));
		uow.trait(RallavanUOW.class, () -> user);
		c.accept((FLEvalContext) uow);
		uow.waitForResult();
		return new ArrayList<>(calls);
	}

	/**
	 * Writes the object straight to storage with no user or host traits, for setting up data.
	 */
	private void store(String key, Object value) {
		UnitOfWork uow = txm.newUnit();
		uow.relation(new RelationHandler() {}).create(key, value);
		uow.waitForResult();
	}

	/**
	 * packageName takes v and version is "1", so thing(id, "a") has the PackageByName key "a" and
	 * the PackageByNameVersion key "a/1".
	 */
	private Thing thing(String id, String v) {
		Thing ret = new Thing(null);
		ret.set("_id", id);
		ret.set("v", v);
		ret.set("packageName", v);
		ret.set("version", "1");
		return ret;
	}

	private JVMArena arena(String id) {
		JVMArena ret = new JVMArena(null);
		ret.set("_id", id);
		// The arena is stored before it is returned, so the store can load it by its id.
		store(id, ret);
		return ret;
	}

	@Test
	public void putThenSubscribeSeesItAndLaterPutsAreTold() {
		// The "value b" in the third result comes from the second call's handler, which is still
		// subscribed, not from the put's own handler.
		assertEquals(List.of("success"), call(cx -> ds.put(cx, new Object[] { thing("data://test.com/entity/e1", "a"), new Calls() })));
		assertEquals(List.of("value a", "success"), call(cx -> ds.subscribe(cx, new Object[] { "data://test.com/entity/e1", new Calls() })));
		assertEquals(List.of("value b", "success"), call(cx -> ds.put(cx, new Object[] { thing("data://test.com/entity/e1", "b"), new Calls() })));
		// The domain object is stored under the unique ID for "rallavan", "test.com", "domain",
		// which is where domain looks it up.
		JVMFieldsContainerWrapper dom = thing(factory.unique("rallavan", "test.com", "domain").toString(), "dom");
		store(dom.id(), dom);
		assertEquals(List.of("value dom", "success"), call(cx -> ds.domain(cx, new Object[] { "test.com", new Calls() })));
	}

	@Test
	public void arenasBenchesJoinPublishAndThePersonalArena() {
		// The test expects a fresh factory's next ID in each sequence to equal the ID that the
		// store's own factory hands out next.
		ZiIdURLFactory ids = new ZiIdURLFactory(new MemoryZiidRangeProvider());
		JVMArena root = arena("data://test.com/arena/root");
		assertEquals(List.of("success"), call(cx -> ds.addBench(cx, new Object[] { root, "top", List.of("read"), new Calls() })));
		String top = "data://test.com/arena/root/top";
		// The bench "top" gets the ID of its arena with "/top" added.
		assertEquals(Map.of("top", top), ((JVMArena) Stored.get(storage, root.id())).get("benches"));
		String aid = ids.nextInSequence("data", "test.com", "arena").toString();
		assertEquals(List.of("created " + aid, "success"), call(cx -> ds.createArena(cx, new Object[] { root, "top", new JVMArena(null), new Calls() })));
		// The "EntityBench/" entry for an entity lists the benches it belongs to.
		assertEquals(List.of(top), Stored.get(storage, "EntityBench/" + aid));
		JVMArena child = (JVMArena) Stored.get(storage, aid);
		// Adds the bench "members" to the new arena with an empty list of rights.
		call(cx -> ds.addBench(cx, new Object[] { child, "members", List.of(), new Calls() }));
		String members = aid + "/members";

		// Joining saves the given thing as a new persona owned by the current user and puts it on
		// the bench.
		assertEquals(List.of("success"), call(cx -> ds.join(cx, new Object[] { child, "members", thing(null, "me"), new Calls() })));
		String pid = ids.nextInSequence("data", "test.com", "persona").toString();
		assertEquals(user.toString(), ((Thing) Stored.get(storage, pid)).get("ownedBy"));
		assertEquals(List.of(members), Stored.get(storage, "EntityBench/" + pid));
		// A null persona fails at once, before anything is stored.
		assertEquals(List.of("failure must have a persona to present to arena"), call(cx -> ds.join(cx, new Object[] { child, "members", null, new Calls() })));

		Thing e = thing("data://test.com/entity/e1", "a");
		call(cx -> ds.put(cx, new Object[] { e, new Calls() }));
		assertEquals(List.of("success"), call(cx -> ds.publish(cx, new Object[] { e, child, List.of("members"), new Calls() })));
		assertEquals(List.of(members), Stored.get(storage, "EntityBench/" + e.id()));
		// A thing with no id has never been saved, so it cannot be published.
		assertEquals(List.of("failure must have a saved object to publish"), call(cx -> ds.publish(cx, new Object[] { thing(null, "x"), child, List.of("members"), new Calls() })));

		UnitOfWork made = txm.newUnit();
		// Makes a stored identity that has a personal arena and acts as that identity from here
		// on.
		Identity me = new StoredRallavanCore(factory).newIdentity(made, made.relation(new RelationHandler() {}), "identity", "persona").identity();
		made.waitForResult();
		user = me.ziid();
		String mine = ids.nextInSequence("data", "test.com", "entity").toString();
		// The new entity is owned through its "_security" map and is placed on the "me" bench of
		// the identity's personal arena.
		assertEquals(List.of("created " + mine, "success"), call(cx -> ds.attachPersonalArena(cx, new Object[] { thing(null, "mine"), new Calls() })));
		assertEquals(user.toString(), ((Map<?, ?>) ((Thing) Stored.get(storage, mine)).get("_security")).get("ownedBy"));
		assertEquals(List.of(me.getPersonalArena() + "/me"), Stored.get(storage, "EntityBench/" + mine));
		// only its owner may put it
		user = factory.simple("data", "test.com", "identity", "u2");
		// Another user's put is refused with a message naming that user, and the stored value
		// stays "mine".
		assertTrue(call(cx -> ds.put(cx, new Object[] { thing(mine, "x"), new Calls() })).get(0).toString().contains(user + " may not change " + mine));
		assertEquals("mine", ((Thing) Stored.get(storage, mine)).get("v"));
		user = me.ziid();
		// The owner may still change it.
		assertEquals(List.of("success"), call(cx -> ds.put(cx, new Object[] { thing(mine, "y"), new Calls() })));
	}

	@Test
	public void putMyThenMyGivesItBack() {
		TypeOf ty = new TypeOf(Thing.class);
		Calls watcher = new Calls();
		// watcher stays subscribed after this call, which is why the next result has "value prefs"
		// after putMy's own "success".
		assertEquals(List.of("missing", "success"), call(cx -> ds.my(cx, new Object[] { ty, watcher })));
		assertEquals(List.of("success", "value prefs"), call(cx -> ds.putMy(cx, new Object[] { ty, thing(null, "prefs"), new Calls() })));
		assertEquals(List.of("value prefs", "success"), call(cx -> ds.my(cx, new Object[] { ty, new Calls() })));
	}

	@Test
	public void secondaryKeysIndexesAndTypesFollowTheArenasKeySets() throws Exception {
		JVMArena apps = arena("data://test.com/arena/apps");
		apps.set("benches", Map.of("pkgs", "data://test.com/arena/apps/pkgs"));
		// Both keysets are attached by the arena's id string; the duplicate check below passes the
		// arena object itself.
		for (Class<?> k : List.of(PackageByName.class, DomainKey.class))
			assertEquals(List.of("success"), call(cx -> ds.attachSecondaryKeyset(cx, new Object[] { apps.id(), new TypeOf(k), new Calls() })));
		assertEquals(List.of("success"), call(cx -> ds.attachSecondaryIndex(cx, new Object[] { apps, PackageByNameVersion.class.getName(), new Calls() })));
		assertEquals("failure seckeycat://test.com/arena/apps/org.rallavan.secondaries.PackageByName is already attached to " + apps.id(),
				call(cx -> ds.attachSecondaryKeyset(cx, new Object[] { apps, new TypeOf(PackageByName.class), new Calls() })).get(0));

		Thing e = thing("data://test.com/entity/e1", "a");
		call(cx -> ds.put(cx, new Object[] { e, new Calls() }));
		call(cx -> ds.publish(cx, new Object[] { e, apps, List.of("pkgs"), new Calls() }));
		// e was published on the bench "pkgs", so its PackageByName key "a" finds it.
		assertEquals(List.of("value a", "success"), call(cx -> ds.secondaryKey(cx, new Object[] { apps, PackageByName.class.getName(), List.of("a"), new Calls() })));
		assertEquals(List.of("value a", "success"), call(cx -> ds.secondaryByType(cx, new Object[] { apps, new TypeOf(DomainKey.class), new TypeOf(Thing.class), new Calls() })));
		assertEquals(List.of("missing", "success"), call(cx -> ds.secondaryKey(cx, new Object[] { apps, PackageByName.class.getName(), List.of("b"), new Calls() })));
		// An empty key field fails without any lookup.
		assertEquals(List.of("failure invalid key field"), call(cx -> ds.secondaryKey(cx, new Object[] { apps, PackageByName.class.getName(), List.of(""), new Calls() })));
		// A class name string instead of a TypeOf is refused, and the failure points to
		// secondaryKey.
		assertTrue(call(cx -> ds.secondaryByType(cx, new Object[] { apps, PackageByName.class.getName(), new TypeOf(Thing.class), new Calls() })).get(0).toString().contains("use secondaryKey"));

		// a put moves the entity's entries: the old key is gone, and the index's subscriber is told
		Calls crobag = new Calls();
		// With nothing in the index yet, crobag gets "missing" and stays subscribed for the put
		// below.
		assertEquals(List.of("missing", "success"), call(cx -> ds.secondaryIndex(cx, new Object[] { apps, PackageByNameVersion.class.getName(), List.of(), crobag })));
		call(cx -> ds.put(cx, new Object[] { thing(e.id(), "b"), new Calls() }));
		// Index keys end in the URL-encoded entity id, so with version "1" the key for "b" is
		// "b/1/" followed by the encoded id.
		String at = "/" + URLEncoder.encode(e.id(), "UTF-8");
		// The first two lines are crobag's updates from the shared list: the old key is removed
		// before the new one is added.
		assertEquals(List.of("remove a/1" + at, "add b/1" + at + "=" + e.id()), calls.subList(0, 2));
		assertEquals(List.of("value b", "success"), call(cx -> ds.secondaryKey(cx, new Object[] { apps, PackageByName.class.getName(), List.of("b"), new Calls() })));
		assertEquals(List.of("missing", "success"), call(cx -> ds.secondaryKey(cx, new Object[] { apps, PackageByName.class.getName(), List.of("a"), new Calls() })));
		assertEquals(List.of("b/1" + at + "=" + e.id(), "success"), call(cx -> ds.secondaryIndex(cx, new Object[] { apps, PackageByNameVersion.class.getName(), List.of("b"), new Calls() })));
		// another entity in the arena cannot take a key that is held
		Thing e2 = thing("data://test.com/entity/e2", "c");
		call(cx -> ds.put(cx, new Object[] { e2, new Calls() }));
		call(cx -> ds.publish(cx, new Object[] { e2, apps, List.of("pkgs"), new Calls() }));
		// The put is refused because e already holds the key "b" in this arena.
		assertTrue(call(cx -> ds.put(cx, new Object[] { thing(e2.id(), "b"), new Calls() })).get(0).toString().contains("secondary key seckey://test.com/arena/apps/org.rallavan.secondaries.PackageByName/b is held by " + e.id()));
	}

	@Test
	public void noSessionFails() {
		// Covers both a missing RallavanUOW trait and one that gives no identity. The failure is
		// checked without waiting, so it must be recorded before subscribe returns.
		for (RallavanUOW zx : new RallavanUOW[] { null, () -> null }) {
			calls.clear();
			UnitOfWork uow = txm.newUnit();
			uow.trait(RallavanUOW.class, zx);
			ds.subscribe((FLEvalContext) uow, new Object[] { "x", new Calls() });
			assertEquals(List.of("failure " + new NotImplementedException(zx == null ? "There is no ZX trait" : "There is no identity in ZX trait")), calls);
		}
	}

	@Test
	public void putAndSubscribeThroughTheWebSocketAPI() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File cfg = File.createTempFile("datastore", ".json");
		// Adds the same seed object as WSAPITest, so the session "s1.localhost" with secret "sec1"
		// exists on this server.
		Files.writeString(cfg.toPath(), Files.readString(Paths.get("config/server.json")).replace("8080", "" + port).replace("\"objects\": {",
			"\"objects\": { \"seed\": { \"class\": \"" + WSAPITest.Seed.class.getName() + "\", \"broker\": \"_broker_\", \"txmanager\": \"_txmanager_\", \"idfactory\": \"_idfactory_\" },"));
		// Any config error fails the test at once.
		GrizzlyTDAServer server = ServerMain.start(cfg, err -> fail(err.toString()));
		try {
			// the client's contexts are FL contexts, as the FL runtime's are
			SimpleBroker client = new SimpleBroker() {
				public EvalContext newContext() {
					return new FLEvalContext() {
						public ClassLoader getLoader() {
							// getClass here is the anonymous context class, so its loader is the
							// one that loaded the test classes.
							return getClass().getClassLoader();
						}

						public ZiwshBroker getBroker() {
							return null;
						}

						public IdempotentHandler trivialHandler() {
							return null;
						}
					};
				}
			};
			URI uri = URI.create("ws://localhost:" + port + "/wsapi");
			// a client that subscribed and went away keeps no put from succeeding or reaching a live subscriber
			SimpleBroker gone = new SimpleBroker();
			ZiwshWebClient socket = (ZiwshWebClient) gone.connectBeachhead(new ConnectToWSAPI(uri, "s1.localhost", "sec1"), null);
			// Waits for the first callback so the subscription is in place before the socket is
			// dropped.
			gone.require(DataStore.class).subscribe((FLEvalContext) gone.newContext(), new Object[] { "data://localhost/entity/w1", new Calls() });
			await(1);
			socket.disconnect();
			// Cleared so only callbacks reaching the live client are counted from here on.
			calls.clear();
			client.connectBeachhead(new ConnectToWSAPI(uri, "s1.localhost", "sec1"), null);
			FLEvalContext cx = (FLEvalContext) client.newContext();
			DataStore remote = client.require(DataStore.class);
			remote.put(cx, new Object[] { thing("data://localhost/entity/w1", "ws"), new Calls() });
			await(1);
			remote.subscribe(cx, new Object[] { "data://localhost/entity/w1", new Calls() });
			// Three lines by now: the put's success, then the subscription's current value and its
			// success.
			await(3);
			remote.put(cx, new Object[] { thing("data://localhost/entity/w1", "ws2"), new Calls() });
			// The second put reaches the live subscriber as "value ws2" before its own handler's
			// "success".
			assertEquals(List.of("success", "value ws", "success", "value ws2", "success"), await(5));
		} finally {
			server.stop();
		}
	}

	/**
	 * Polls every 100 ms for up to about 5 s and returns the live list, whether or not n items
	 * have arrived.
	 */
	private List<Object> await(int n) throws InterruptedException {
		for (int i = 0; i < 50 && calls.size() < n; i++)
			Thread.sleep(100);
		return calls;
	}
}
