/*
 * Tests units of work over in-memory storage. Relation logic runs once all its slots are loaded,
 * and its writes reach storage only at commit. A fatal error, or a create over a key that already
 * exists, rolls the unit back with nothing written. The relation calls Handler's methods by name,
 * and each records itself in the shared calls list, which the tests compare in order. run sets up
 * a unit with one logic step, some creates and the commit and rollback callbacks, then waits for
 * the result.
 */
package org.rallavan.tdastore.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.storage.memory.Stored;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;

public class UnitOfWorkTest {
	private final MemoryTDAStorage storage = new MemoryTDAStorage();
	/**
	 * The manager works over the same storage that the tests read back through Stored.
	 */
	private final ThreadAwareTxManager txm = new ThreadAwareTxManager(storage, getClass().getClassLoader());
	private final List<String> calls = new ArrayList<>();

	public class Handler implements RelationHandler {
		/**
		 * As logic this needs both slots a and b; it creates k holding their concatenation, then
		 * queues after.
		 */
		public void both(Relation r, @Slot("a") String a, @Slot("b") String b) throws GLSException {
			calls.add("both " + a + b);
			r.create("k", a + b);
			r.logic("after");
		}

		public void after(UnitOfWork uow, @Slot("a") String a) {
			// Records whether the unit passed in is the manager's current one; the first test
			// expects true.
			calls.add("after " + (uow == txm.currentUOW()));
		}

		public void fail(UnitOfWork uow, Relation r) {
			r.create("k", "v");
			// The create goes before the fatal error, so the test can check that a rollback
			// discards it; the rollback callback then records the exception's toString.
			uow.fatalError(new RuntimeException("boom"));
		}

		public void committed() {
			calls.add("committed");
		}

		public void rolledBack(TxError e) {
			calls.add("rolled back " + e);
		}
	}

	/**
	 * Creates go in argument order, each with the value "new", so a later duplicate can undo an
	 * earlier create.
	 */
	private UnitOfWork run(String logic, String... creates) throws GLSException {
		UnitOfWork uow = txm.newUnit();
		Relation r = uow.relation(new Handler());
		r.logic(logic);
		for (String k : creates)
			r.create(k, "new");
		r.whenCommitted("committed");
		r.whenRolledBack("rolledBack");
		uow.waitForResult();
		return uow;
	}

	@Test
	public void logicWaitsForItsSlotsThenCommitsItsWrites() throws Exception {
		UnitOfWork uow = txm.newUnit();
		Relation r = uow.relation(new Handler());
		r.logic("both");
		r.whenCommitted("committed");
		r.load("a", "x");
		uow.enact();
		// With only slot a loaded, enact leaves the logic waiting.
		assertTrue(calls.isEmpty());
		r.load("b", "y");
		// Loading b runs both and its queued after before load returns.
		assertEquals(List.of("both xy", "after true"), calls);
		// The write is held until commit, so k is still absent before waitForResult.
		assertNull(Stored.get(storage, "k"));
		uow.waitForResult();
		assertEquals("xy", Stored.get(storage, "k"));
		assertEquals("committed", calls.get(2));
	}

	@Test
	public void fatalErrorRollsBackAndWritesNothing() throws Exception {
		UnitOfWork uow = run("fail");
		assertTrue(uow.hadError());
		assertEquals(List.of("rolled back java.lang.RuntimeException: boom"), calls);
		assertNull(Stored.get(storage, "k"));
	}

	@Test
	public void createOverAnExistingKeyFailsTheUnit() throws Exception {
		run("committed", "k1");
		calls.clear();
		// k1 exists from the first run; calls.get(0) is the logic step's "committed", and
		// calls.get(1) is the rollback.
		UnitOfWork uow = run("committed", "k2", "k1");
		assertTrue(uow.hadError());
		assertTrue(calls.get(1).startsWith("rolled back"));
		assertNull(Stored.get(storage, "k2"));
	}

	@Test
	public void anExpiredRecordIsGone() throws Exception {
		UnitOfWork uow = txm.newUnit();
		Relation r = uow.relation(new Handler());
		// Expires one second in the past: the unit still succeeds, but the record reads back as
		// absent, while the one sixty seconds ahead survives.
		r.create("old", "v", storage.expireAt(new Date(System.currentTimeMillis() - 1000)));
		r.create("young", "v", storage.expireAt(new Date(System.currentTimeMillis() + 60000)));
		uow.waitForResult();
		assertFalse(uow.hadError());
		assertNull(Stored.get(storage, "old"));
		assertEquals("v", Stored.get(storage, "young"));
	}
}
