/*
 * Runs a unit's logic steps, queued on its relations, one after another under a single driver
 * thread, then either applies the held writes or rolls back, and finally runs the end hooks. Each
 * of drain's callers tries to become the driver; the driver takes steps whose slots are filled
 * through nextRunnable and starts @GoingToBlock steps on their own threads. When no step is left,
 * it asks canFinish before calling finish. Writes and create keys gathered through hold during the
 * run are only applied in commit, which locks the shared manager. The driver, counters and flags
 * are guarded by the unit's monitor, on which waitForResult waits until finish sets finished.
 */
package org.rallavan.tdastore.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDALinkHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.tdastore.lowlevel.TDATouchHandler;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.rallavan.tdastore.lowlevel.TDAUpsertHandler;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.ZiwshBroker;

/**
 * A unit of work. Logic runs, one step at a time, on the thread that finds it ready (a load, a
 * retrieval, enact, makeReady or waitForResult), except @GoingToBlock logic, which gets its own
 * thread. The unit finishes once it is running, every relation is ready, no logic is running or
 * waiting for a slot and every background slot is filled: then its writes are applied (commit),
 * subscribers are told (one that cannot be told undoes nothing) and whenCommitted runs; or, after
 * an error, nothing is written and whenRolledBack runs. atEnd runs last either way. Like logic,
 * each of these is called only when its slots are filled.
 */
public class GLSUnitOfWork implements GLUnitOfWork {
	private static final Logger logger = LoggerFactory.getLogger("UnitOfWork");

	/**
	 * Pairs a relation, the object owning the method and the reflected method; run invokes the
	 * method on the handler with arguments that the relation builds.
	 */
	static class Step {
		final GLSRelation rel;
		final Object handler;
		final Method method;

		Step(GLSRelation rel, Object handler, Method method) {
			this.rel = rel;
			this.handler = handler;
			this.method = method;
		}
	}

	// the outcome of one write, whatever kind of write it was
	class Outcome implements TDACreateHandler, TDAUpdateHandler, TDAUpsertHandler, TDADeleteHandler, TDALinkHandler, TDATouchHandler {
		/**
		 * Counted down once by success or error, so await returns at the first answer.
		 */
		private final CountDownLatch latch = new CountDownLatch(1);
		private Throwable problem;

		@Override
		public void success() {
			latch.countDown();
		}

		@Override
		public void alreadyExists() {
			// Treated as an error, so a create that meets an existing key fails the whole commit.
			error(new RuntimeException("the key already exists"));
		}

		@Override
		public void error(Throwable ex) {
			problem = ex;
			latch.countDown();
		}

		/**
		 * Waits up to the unit's waitMillis; a timeout returns a new exception rather than null,
		 * so commit treats it as a failure, while null means the write succeeded.
		 */
		Throwable await() throws InterruptedException {
			if (!latch.await(waitMillis, TimeUnit.MILLISECONDS))
				return new RuntimeException("storage did not answer");
			return problem;
		}
	}

	private final ThreadAwareTxManager txm;
	final TDAStorage storage;
	private final ClassLoader loader;
	private final String id;
	private final Map<Class<?>, Object> traits = new HashMap<>();
	private final List<GLSRelation> relations = new ArrayList<>();
	/**
	 * Keys that commit checks are absent before any write is made.
	 */
	private final List<String> creates = new ArrayList<>();
	/**
	 * Deferred writes, each handed its own Outcome in commit and applied in the order they were
	 * held.
	 */
	private final List<Consumer<Outcome>> writes = new ArrayList<>();
	/**
	 * Run only after a commit that returned no error.
	 */
	private final List<Runnable> notifications = new ArrayList<>();
	/**
	 * Used both for waitForResult's deadline and for each write's await in commit.
	 */
	private long waitMillis = 10000;
	/**
	 * running is set by enact, makeReady or waitForResult; finishing is set once by the thread
	 * that will call finish, after which drain and fatalError do nothing; finished is set at the
	 * very end of finish.
	 */
	private boolean running, finishing, finished;
	/**
	 * The thread now looping in drain, or null when none, so that the next drain call can take
	 * over.
	 */
	private Thread driver;
	/**
	 * Steps running now, including blocking ones on their own threads and work counted through
	 * started; canFinish waits for this to reach zero.
	 */
	private int inFlight;
	private TxError error;

	GLSUnitOfWork(ThreadAwareTxManager txm, TDAStorage storage, ClassLoader loader, String id) {
		this.txm = txm;
		this.storage = storage;
		this.loader = loader;
		this.id = id;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public synchronized <T> void trait(Class<T> cls, T value) {
		traits.put(cls, value);
	}

	@Override
	public synchronized <T> T trait(Class<T> cls) {
		// Null when no value was set for this class.
		return cls.cast(traits.get(cls));
	}

	@Override
	public ClassLoader getLoader() {
		return loader;
	}

	// units are not bound to a broker
	@Override
	public ZiwshBroker getBroker() {
		return null;
	}

	@Override
	public IdempotentHandler trivialHandler() {
		return new FailUOWHandler(this);
	}

	@Override
	public synchronized Relation relation(RelationHandler handler) {
		// Relations are scanned in this order by nextRunnable and finish.
		GLSRelation r = new GLSRelation(this, handler);
		relations.add(r);
		return r;
	}

	@Override
	public void makeReady(Relation r) {
		synchronized (this) {
			((GLSRelation) r).ready = true;
			running = true;
		}
		drain();
	}

	@Override
	public void enact() {
		synchronized (this) {
			running = true;
		}
		drain();
	}

	@Override
	public synchronized void setWaitTime(long time, TimeUnit unit) {
		// Read when waitForResult starts and at each write's await, so it affects waits begun
		// afterwards.
		waitMillis = unit.toMillis(time);
	}

	@Override
	public void waitForResult() {
		long end;
		synchronized (this) {
			// Making every relation ready means canFinish is no longer held back by any of them.
			for (GLSRelation r : relations)
				r.ready = true;
			running = true;
			end = System.currentTimeMillis() + waitMillis;
		}
		drain();
		synchronized (this) {
			try {
				// Loops because wait can return early; left is recomputed, so with 10000ms and a
				// wake-up after 3000ms it waits about 7000ms more.
				for (long left; !finished && (left = end - System.currentTimeMillis()) > 0; )
					wait(left);
			} catch (InterruptedException ex) {
				// Keeps the interrupt flag; the unit then fails below unless it already finished.
				Thread.currentThread().interrupt();
			}
			if (finished)
				return;
		}
		// If finish had already begun, fatalError only logs this.
		fatalError(new RuntimeException(id + " did not finish within " + waitMillis + "ms"));
	}

	@Override
	public void fatalError(Throwable t) {
		synchronized (this) {
			// Once finishing, the outcome chosen by finish stands and later errors are just
			// logged.
			if (finishing) {
				logger.warn(id + " has already finished; ignoring error " + t);
				return;
			}
			// Only the first error is kept; it is wrapped unless it is already a TxError.
			if (error == null)
				error = t instanceof TxError ? (TxError) t : new TxError(t);
		}
		logger.error(id + " failed", t);
		// With error set, drain runs no more logic and finishes as soon as canFinish allows.
		drain();
	}

	@Override
	public synchronized boolean hadError() {
		return error != null;
	}

	@Override
	public synchronized Throwable getError() {
		return error;
	}

	@Override
	public void block() {
		synchronized (this) {
			// Only the current driver can hand the unit over; any other thread returns doing
			// nothing.
			if (driver != Thread.currentThread())
				return;
			driver = null;
		}
		// A new thread carries on draining while the caller blocks; the old driver sees the lost
		// role after its step.
		new Thread(this::drain, id + " after block").start();
	}

	synchronized void hold(String createKey, Consumer<Outcome> write) {
		// Create keys are null for writes that are not creates, and only non-null ones are
		// checked.
		if (createKey != null)
			creates.add(createKey);
		writes.add(write);
	}

	synchronized void notifyWhenCommitted(Runnable notification) {
		notifications.add(notification);
	}

	synchronized void started() {
		// Lets work outside drain hold off finishing; stepDone undoes this.
		inFlight++;
	}

	void stepDone() {
		synchronized (this) {
			inFlight--;
		}
		// Drains again, since this may have been the last thing keeping the unit from finishing.
		drain();
	}

	void drain() {
		Thread me = Thread.currentThread();
		synchronized (this) {
			// Only one driver at a time; a later caller returns and leaves new steps to the
			// driver's loop.
			if (driver != null || finishing)
				return;
			driver = me;
		}
		while (true) {
			Step s;
			synchronized (this) {
				// After an error no more logic is taken; the loop goes straight to the finish
				// check.
				s = error == null ? nextRunnable() : null;
				if (s == null) {
					// The role is dropped inside the same lock, so if the unit cannot finish yet,
					// a later drain can claim it.
					driver = null;
					if (!canFinish())
						return;
					// Set under the lock, so finish is entered by one thread only.
					finishing = true;
				} else
					inFlight++;
			}
			if (s == null) {
				finish();
				return;
			}
			// A blocking step counts in inFlight until stepDone; the loop moves on to the next
			// step at once.
			if (s.method.isAnnotationPresent(org.rallavan.tdastore.gls.GoingToBlock.class)) {
				new Thread(() -> { run(s, null); stepDone(); }, id + " " + s.method.getName()).start();
				continue;
			}
			run(s, null);
			boolean lost;
			synchronized (this) {
				inFlight--;
				// The role was lost if block cleared driver during the step; the drain that
				// follows returns if another thread now drives.
				lost = driver != me;
			}
			if (lost) {
				// block() handed the unit on while this step ran
				drain();
				return;
			}
		}
	}

	/**
	 * Takes the first step, by relation order and then logic order, whose slots are filled, and
	 * removes it so it runs once; null if none.
	 */
	private Step nextRunnable() {
		for (GLSRelation r : relations) {
			for (Iterator<Step> it = r.logic.iterator(); it.hasNext(); ) {
				Step s = it.next();
				if (r.filled(s)) {
					it.remove();
					return s;
				}
			}
		}
		return null;
	}

	private boolean canFinish() {
		// With an error the unit may finish without ever running; without one it must have been
		// started.
		if (inFlight > 0 || (error == null && !running))
			return false;
		// hooks may still be added to a relation until it is made ready, even after an error
		for (GLSRelation r : relations)
			if (!r.ready)
				return false;
		// After an error, leftover logic and unfilled background slots do not hold it back.
		if (error != null)
			return true;
		for (GLSRelation r : relations)
			if (!r.logic.isEmpty() || !r.slots.keySet().containsAll(r.background))
				return false;
		return true;
	}

	private void finish() {
		TxError err;
		synchronized (this) {
			err = error;
		}
		// A failed commit becomes the error that chooses the rollback hooks.
		if (err == null)
			err = commit();
		if (err == null)
			for (Runnable n : notifications)
				n.run();
		List<Step> hooks = new ArrayList<>();
		synchronized (this) {
			error = err;
			for (GLSRelation r : relations)
				hooks.addAll(err == null ? r.committed : r.rolledBack);
			for (GLSRelation r : relations)
				hooks.addAll(r.atEnd);
			for (Iterator<Step> it = hooks.iterator(); it.hasNext(); ) {
				Step s = it.next();
				// A hook whose slots are not all filled is dropped with a warning rather than
				// called.
				if (!s.rel.filled(s)) {
					logger.warn(id + ": not calling " + s.method.getName() + " as its slots are not all filled");
					it.remove();
				}
			}
		}
		logger.info(id + (err == null ? " committed" : " rolled back: " + err));
		// finishing is already true, so a hook's exception is only logged.
		for (Step s : hooks)
			run(s, err);
		synchronized (this) {
			finished = true;
			// Wakes any thread in waitForResult.
			notifyAll();
		}
	}

	// one commit at a time, so that no other unit creates a key between the check and the write
	private TxError commit() {
		// Every unit made by the same manager shares this lock.
		synchronized (txm) {
			try {
				for (String key : creates) {
					Object[] found = new Object[1];
					// found is read as soon as retrieve returns: notfound leaves it null, found
					// stores the object, error stores the exception.
					storage.retrieve(this, key, new TDARetrieveHandler() {
						@Override
						public void notfound() {
						}

						@Override
						public <T> void found(RetrievedObject<T> retrieved) {
							found[0] = retrieved;
						}

						@Override
						public void error(Throwable ex) {
							found[0] = ex;
						}
					});
					// Any key present or any lookup error aborts before a single write is made.
					if (found[0] instanceof Throwable)
						return new TxError((Throwable) found[0]);
					if (found[0] != null)
						return new TxError(new RuntimeException("cannot create " + key + ": it already exists"));
				}
				// Writes go one at a time, and the first failure stops the rest.
				for (Consumer<Outcome> w : writes) {
					Outcome o = new Outcome();
					w.accept(o);
					Throwable t = o.await();
					if (t != null)
						return new TxError(t);
				}
				return null;
			} catch (Throwable t) {
				// Any other exception, including an interrupt in await, also becomes the commit's
				// error.
				return new TxError(t);
			}
		}
	}

	/**
	 * Sets this unit as the thread's current one for the call and restores the previous one
	 * afterwards.
	 */
	private void run(Step s, TxError err) {
		UnitOfWork prev = txm.currentUOW();
		txm.currentThreadUOW(this);
		try {
			s.method.invoke(s.handler, s.rel.args(s.method, err));
		} catch (Throwable t) {
			// Unwraps so that the logic's own exception is the one recorded.
			if (t instanceof InvocationTargetException)
				t = t.getCause();
			// While logic runs, a failure fails the unit; during end hooks it is only logged.
			if (finishing)
				logger.error(id + ": " + s.method.getName() + " failed", t);
			else
				fatalError(t);
		} finally {
			txm.currentThreadUOW(prev);
		}
	}

	@Override
	public String toString() {
		return "UOW[" + id + "]";
	}
}
