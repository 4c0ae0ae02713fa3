package org.rallavan.services.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.DataHandler;
import org.rallavan.EntityCreated;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.intf.ZiId;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.storage.memory.Stored;
import org.rallavan.tdastore.MemoryZiidRangeProvider;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.ziwsh.intf.EvalContext;

public class DataStoreHandlersTest {
	private final MemoryTDAStorage storage = new MemoryTDAStorage();
	private final ThreadAwareTxManager txm = new ThreadAwareTxManager(storage, getClass().getClassLoader());
	private final ZiIdURLFactory factory = new ZiIdURLFactory(new MemoryZiidRangeProvider());
	private final List<Object> calls = new ArrayList<>();

	class Calls implements DataHandler, EntityCreated {
		public Object name() {
			return null;
		}

		public Object value(FLEvalContext cx, Object[] args) {
			return calls.add("value " + args[0]);
		}

		public Object missing(FLEvalContext cx, Object[] args) {
			return calls.add("missing");
		}

		public Object created(FLEvalContext cx, Object[] args) {
			return calls.add(args[0]);
		}

		public void success(EvalContext cx) {
			calls.add("success");
		}

		public void failure(EvalContext cx, Object error) {
			calls.add("failure " + error);
		}
	}

	private UnitOfWork store(String key, Object value) {
		UnitOfWork uow = txm.newUnit();
		uow.relation(new RelationHandler() {}).create(key, value);
		uow.waitForResult();
		return uow;
	}

	@Test
	public void subscribeToSendsTheValueThenSuccessThenUpdates() throws Exception {
		store("item1", "hello");
		Calls dh = new Calls();
		UnitOfWork uow = txm.newUnit();
		Relation r = uow.relation(new SubscribeTo(storage, uow, "item1", dh));
		r.get("item", "item1");
		r.logic("returnAndSubscribe");
		r.makeReady();
		uow.waitForResult();
		assertEquals(List.of("value hello", "success"), calls);

		UnitOfWork later = txm.newUnit();
		Relation lr = later.relation(new RelationHandler() {});
		lr.update("item1", "bye");
		lr.sendNotifications("item1", new NotifyDataHandlerSubscriber("bye"));
		later.waitForResult();
		assertEquals(List.of("value hello", "success", "value bye"), calls);
	}

	@Test
	public void attachPersonalArenaCreatesTheEntityOnTheMeBench() throws Exception {
		ZiId userId = factory.simple("data", "test.com", "identity", "u1");
		ZiId paId = factory.simple("data", "test.com", "arena", "pa1");
		ZiId me = factory.simple("data", "test.com", "bench", "me");
		store(userId.toString(), new Identity() {
			public ZiId ziid() {
				return userId;
			}

			public void addCredential(FLEvalContext cx, Credential cred) {
			}

			public ZiId getRootPersona() {
				return null;
			}

			public ZiId getPersonalArena() {
				return paId;
			}
		});
		store(paId.toString(), new Arena() {
			public ZiId ziid() {
				return paId;
			}

			public org.rallavan.core.concepts.Bench bench(String name) {
				return name.equals("me") ? () -> me : null;
			}
		});
		JVMFieldsContainerWrapper entity = new JVMFieldsContainerWrapper(null, "test.Thing");
		UnitOfWork uow = txm.newUnit();
		uow.trait(UOWHost.class, new UOWHost("test.com"));
		Relation r = uow.relation(new AttachPersonalArena(factory, uow, null, entity, new Calls()));
		r.get("user", userId.toString());
		r.logic("getPersonalArena");
		r.whenCommitted("sendReply");
		r.makeReady();
		uow.waitForResult();

		assertFalse(uow.hadError());
		assertEquals(List.of(entity, "success"), calls);
		Map<?, ?> sec = (Map<?, ?>) entity.get("_security");
		assertEquals(userId.toString(), sec.get("ownedBy"));
		assertEquals(paId, sec.get("securedBy"));
		String eid = new ZiIdURLFactory(new MemoryZiidRangeProvider()).nextInSequence("data", "test.com", "entity").toString();
		assertSame(entity, Stored.get(storage, eid));
		assertEquals(List.of(me.toString()), Stored.get(storage, "EntityBench/" + eid));
	}

	private List<Object> secondaryKey(String field) throws Exception {
		calls.clear();
		UnitOfWork uow = txm.newUnit();
		Relation r = uow.relation(new GetSecondaryKey((FLEvalContext) uow, null, "seckey://test.com/Cat", List.of("name"), List.of(field), new Calls()));
		r.logic("doGet");
		r.whenRolledBack("sendFailure");
		r.makeReady();
		uow.waitForResult();
		return calls;
	}

	@Test
	public void getSecondaryKeyGivesTheEntityOrMissingOrFailure() throws Exception {
		ZiId eid = factory.simple("data", "test.com", "entity", "e1");
		store(eid.toString(), "the entity");
		store("seckey://test.com/Cat/a+b", (SecondaryKeyEntry) () -> eid);
		assertEquals(List.of("value the entity", "success"), secondaryKey("a b"));
		assertEquals(List.of("missing", "success"), secondaryKey("c"));
		assertEquals(List.of("failure invalid key field"), secondaryKey(""));
	}
}
