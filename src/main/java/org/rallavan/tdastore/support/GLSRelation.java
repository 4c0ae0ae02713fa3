/*
 * Keeps one handler's state within a unit of work: named slots, loaded objects, the versions of
 * keys read, and step lists found by method name. The get, getList and links methods call
 * uow.started before reading and uow.stepDone once the value is stored, so the unit can count
 * outstanding reads. load and logic call drain after recording their change. Writes go through
 * uow.hold, and notifications through notifyWhenCommitted. When a step runs, args fills its
 * parameters from slots, the error, the unit, this relation or a loaded object, by type.
 */
package org.rallavan.tdastore.support;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.StorageOptions;
import org.rallavan.tdastore.TDAStorage.NotifySubscriber;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.ExistingRecord;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * The slots, logic and hooks of one handler within a unit of work. Its state is guarded by the unit.
 */
class GLSRelation implements Relation {
	private final GLSUnitOfWork uow;
	private final RelationHandler handler;
	/**
	 * A slot whose read found nothing holds null but still counts as filled, because filled uses
	 * containsKey.
	 */
	final Map<String, Object> slots = new HashMap<>();
	final Set<String> background = new HashSet<>();
	private final List<Object> loaded = new ArrayList<>();
	/**
	 * Keyed by the storage key each read used; update looks up its version by the same string.
	 */
	private final Map<String, ExistingRecord> records = new HashMap<>();
	final List<GLSUnitOfWork.Step> logic = new ArrayList<>();
	final List<GLSUnitOfWork.Step> committed = new ArrayList<>();
	final List<GLSUnitOfWork.Step> rolledBack = new ArrayList<>();
	final List<GLSUnitOfWork.Step> atEnd = new ArrayList<>();
	boolean ready;

	GLSRelation(GLSUnitOfWork uow, RelationHandler handler) {
		this.uow = uow;
		this.handler = handler;
	}

	@Override
	public UnitOfWork uow() {
		return uow;
	}

	@Override
	public void makeReady() {
		uow.makeReady(this);
	}

	@Override
	public void get(String key, String range) {
		get(key, range, null);
	}

	@Override
	public void get(String key, String range, Function<?, ?> mapper) {
		uow.started();
		// The mapper is applied only to a found object; a missing key leaves null in the slot.
		retrieve(range, obj -> arrived(key, obj == null || mapper == null ? obj : ((Function<Object, ?>) mapper).apply(obj)));
	}

	@Override
	public void getList(String key, List<String> range) {
		uow.started();
		Object[] objs = new Object[range.size()];
		AtomicInteger left = new AtomicInteger(range.size());
		// An empty range fills the slot at once with an empty list, and the loop below never runs.
		if (range.isEmpty())
			arrived(key, new ArrayList<>());
		for (int i = 0; i < objs.length; i++) {
			int k = i;
			// Results land at their own index, and the last one to arrive fills the slot. For
			// example, with [a, b] and b arriving first, left drops to 1 and then to 0, giving [A,
			// B] in range order. Missing entries stay null.
			retrieve(range.get(i), obj -> {
				objs[k] = obj;
				if (left.decrementAndGet() == 0)
					arrived(key, new ArrayList<>(Arrays.asList(objs)));
			});
		}
	}

	// links are kept by the storage as the list of ranges under "table/hash"
	@Override
	public void links(String key, String type, String id) {
		uow.started();
		// For example, type "users" and id "42" read "users/42", the key the memory storage keeps
		// links under; if absent, the slot gets an empty list.
		retrieve(type + "/" + id, obj -> arrived(key, obj == null ? new ArrayList<>() : obj));
	}

	private interface Arrival {
		void with(Object obj);
	}

	private void retrieve(String range, Arrival then) {
		uow.storage.retrieve(uow, range, new TDARetrieveHandler() {
			@Override
			public void notfound() {
				then.with(null);
			}

			@Override
			public <T> void found(RetrievedObject<T> retrieved) {
				synchronized (uow) {
					// The version is recorded before the slot is filled, so logic that runs once
					// the slot is filled can already update this key.
					records.put(range, retrieved.record());
				}
				then.with(retrieved.object());
			}

			@Override
			public void error(Throwable ex) {
				// Marking the step done keeps the unit from waiting forever on a read that failed.
				uow.fatalError(ex);
				uow.stepDone();
			}
		});
	}

	private void arrived(String key, Object obj) {
		synchronized (uow) {
			// All relation state is guarded by the unit's lock, not this object's.
			slots.put(key, obj);
		}
		uow.stepDone();
	}

	@Override
	public void load(Object obj) {
		synchronized (uow) {
			loaded.add(obj);
		}
		// drain is called only after the object is stored, so anything it runs sees the object.
		uow.drain();
	}

	@Override
	public void load(String key, Object obj) {
		synchronized (uow) {
			slots.put(key, obj);
		}
		uow.drain();
	}

	@Override
	public void background(String name) {
		synchronized (uow) {
			background.add(name);
		}
	}

	@Override
	public void logic(String name) throws GLSException {
		logic(handler, name);
	}

	@Override
	public void logic(RelationHandler handler, String name) throws GLSException {
		// Only logic steps call drain; whenCommitted, whenRolledBack and atEnd just record their
		// steps.
		add(logic, handler, name);
		uow.drain();
	}

	@Override
	public void whenCommitted(String name) throws GLSException {
		add(committed, handler, name);
	}

	@Override
	public void whenRolledBack(String name) throws GLSException {
		add(rolledBack, handler, name);
	}

	@Override
	public void atEnd(String name) throws GLSException {
		add(atEnd, handler, name);
	}

	private void add(List<GLSUnitOfWork.Step> list, Object h, String name) throws GLSException {
		// getMethods lists only public methods, including inherited ones, in no fixed order. The
		// first method with the name wins, so overloads are not told apart.
		for (Method m : h.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				// Needed so that public methods of non-public classes, such as anonymous handlers,
				// can be invoked.
				m.setAccessible(true);
				synchronized (uow) {
					list.add(new GLSUnitOfWork.Step(this, h, m));
				}
				return;
			}
		}
		throw new GLSException("there is no method " + name + " on " + h.getClass().getName());
	}

	private static Slot slot(Annotation[] anns) {
		for (Annotation a : anns)
			if (a instanceof Slot)
				return (Slot) a;
		return null;
	}

	boolean filled(GLSUnitOfWork.Step s) {
		for (Annotation[] anns : s.method.getParameterAnnotations()) {
			Slot sl = slot(anns);
			if (sl != null && !slots.containsKey(sl.value()))
				return false;
		}
		return true;
	}

	Object[] args(Method m, TxError err) {
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] anns = m.getParameterAnnotations();
		Object[] args = new Object[types.length];
		synchronized (uow) {
			for (int i = 0; i < types.length; i++) {
				Slot sl = slot(anns[i]);
				if (sl != null)
					args[i] = slots.get(sl.value());
				else if (types[i] == TxError.class)
					args[i] = err;
				else if (types[i].isInstance(uow))
					args[i] = uow;
				else if (types[i].isInstance(this))
					args[i] = this;
				else {
					// There is no break, so the last loaded match wins. For example, with two
					// loaded objects of the type, A1 then A2, the parameter gets A2.
					for (Object o : loaded)
						if (types[i].isInstance(o))
							args[i] = o;
				}
			}
		}
		return args;
	}

	@Override
	public void create(String key, Object value) {
		create(key, value, uow.storage.storageOptions());
	}

	@Override
	public void create(String key, Object value, StorageOptions opts) {
		// A new FL entity is known by its key from now on (its id() is what later updates use).
		if (value instanceof FieldsContainerWrapper && !((FieldsContainerWrapper) value).has("_id"))
			((FieldsContainerWrapper) value).set("_id", key);
		// create is the only write that passes its key to hold.
		uow.hold(key, o -> uow.storage.create(uow, key, value, opts, o));
	}

	// a key that is taken fails the unit, as with create
	@Override
	public void createOrRetry(String key, Object value) {
		create(key, value);
	}

	@Override
	public void createOrRetry(String key, Object value, StorageOptions opts) {
		create(key, value, opts);
	}

	@Override
	public void link(EntityLink link) {
		uow.hold(null, o -> uow.storage.link(uow, link, o));
	}

	@Override
	public void upsert(String key, Object value) {
		uow.hold(null, o -> uow.storage.upsert(uow, key, value, o));
	}

	@Override
	public void update(String key, Object value) {
		ExistingRecord rec;
		synchronized (uow) {
			rec = records.get(key);
		}
		// rec is null when this key was not read through this relation; the memory storage then
		// skips its version check.
		uow.hold(null, o -> uow.storage.update(uow, key, rec, value, o));
	}

	@Override
	public void touch(String key, StorageOptions opts) {
		uow.hold(null, o -> uow.storage.touch(uow, key, opts, o));
	}

	@Override
	public void delete(String key) {
		uow.hold(null, o -> uow.storage.delete(uow, key, o));
	}

	@Override
	public void subscribe(String topic, IdempotentHandler handler) {
		uow.hold(null, o -> {
			uow.storage.subscribe(uow, topic, handler);
			// Storage subscribe takes no callback, so success is reported straight after the call
			// returns.
			o.success();
		});
	}

	@Override
	public void sendNotifications(String topic, NotifySubscriber notifier) {
		// Subscribers are told only after the unit commits, never on rollback.
		uow.notifyWhenCommitted(() -> uow.storage.notifySubscribers(uow, topic, notifier));
	}
}
