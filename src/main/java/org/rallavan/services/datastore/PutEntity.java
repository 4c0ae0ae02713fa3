package org.rallavan.services.datastore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CrobagUpdateHandler;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.tdastore.TDAStorage.NotifySubscriber;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.exceptions.InvalidUsageException;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.reflection.Reflection;

/**
 * Writes an entity under its id. Its entries in the key sets and indexes of the arenas it is in
 * (the arenas of the benches it is on) follow its new field values, and a key held by another
 * entity fails the put. Its subscribers and those of its keys are told the new value.
 */
public class PutEntity implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final String eid;
	private final FieldsContainerWrapper e;
	private final IdempotentHandler ih;
	private final List<String> secondaries = new ArrayList<>();
	private Map<String, String> before;
	private Map<String, String> after;
	private List<String> keys;
	private List<String> indexes;
	private int waiting;

	public PutEntity(FLEvalContext cx, UnitOfWork uow, String eid, FieldsContainerWrapper e, IdempotentHandler ih) {
		this.cx = cx;
		this.uow = uow;
		this.eid = eid;
		this.e = e;
		this.ih = ih;
	}

	/**
	 * Reads the key sets of each arena the entity is on a bench of; a bench's id is its arena's
	 * id with the bench name appended.
	 */
	public void findSecondaries(Relation r, @Slot("benches") List<String> benches) throws GLSException {
		Set<String> arenas = new LinkedHashSet<>();
		for (String b : benches)
			arenas.add(b.substring(0, b.lastIndexOf('/')));
		if (arenas.isEmpty()) {
			r.load("secondaries", secondaries);
			return;
		}
		waiting = arenas.size();
		for (String a : arenas) {
			Relation ar = uow.relation(new ArenaSecondaries(r));
			ar.links("secondaries", "SecondaryInArena", a);
			ar.logic("collect");
			ar.makeReady();
		}
	}

	public class ArenaSecondaries implements RelationHandler {
		private final Relation main;

		public ArenaSecondaries(Relation main) {
			this.main = main;
		}

		public void collect(@Slot("secondaries") List<String> found) {
			synchronized (secondaries) {
				secondaries.addAll(found);
				if (--waiting > 0)
					return;
			}
			main.load("secondaries", secondaries);
		}
	}

	/**
	 * Works out the entries before and after the put and reads the new keys and the indexes.
	 */
	public void checkSecondaries(Relation r, @Slot("current") Object current, @Slot("secondaries") List<String> secs) {
		before = entries(cx, cx.getLoader(), current instanceof FieldsContainerWrapper ? (FieldsContainerWrapper) current : null, secs);
		after = entries(cx, cx.getLoader(), e, secs);
		keys = new ArrayList<>();
		indexes = new ArrayList<>();
		for (Map.Entry<String, String> me : after.entrySet()) {
			if (me.getValue() != null)
				indexes.add(me.getKey());
			else if (!before.containsKey(me.getKey()))
				keys.add(me.getKey());
		}
		r.getList("taken", keys);
		r.getList("indexes", indexes);
	}

	@SuppressWarnings("unchecked")
	public void putRecord(Relation r, @Slot("current") Object current, @Slot("taken") List<Object> taken, @Slot("indexes") List<Object> idxs) {
		for (int i = 0; i < keys.size(); i++) {
			SecondaryKeyEntry ske = (SecondaryKeyEntry) taken.get(i);
			if (ske != null && !ske.pointsTo().toString().equals(eid)) {
				uow.fatalError(new InvalidUsageException("secondary key " + keys.get(i) + " is held by " + ske.pointsTo()));
				return;
			}
		}
		logger.info("putting " + eid + " with secondary entries " + after.keySet());
		if (current == null)
			r.create(eid, e);
		else
			r.update(eid, e);
		for (Map.Entry<String, String> me : before.entrySet())
			if (me.getValue() == null && !after.containsKey(me.getKey()))
				r.delete(me.getKey());
		for (String k : keys)
			r.upsert(k, new JVMSecondaryKeyEntry(cx, eid));
		for (int i = 0; i < indexes.size(); i++) {
			String idx = indexes.get(i);
			Map<String, String> entries = idxs.get(i) == null ? new TreeMap<>() : new TreeMap<>((Map<String, String>) idxs.get(i));
			String was = before.get(idx), now = after.get(idx);
			if (now.equals(was) && entries.containsKey(now))
				continue;
			if (was != null)
				entries.remove(was);
			entries.put(now, eid);
			r.upsert(idx, entries);
			r.sendNotifications(idx, new IndexChanged(was, now, eid));
		}
		r.sendNotifications(eid, new NotifyDataHandlerSubscriber(e));
		for (Map.Entry<String, String> me : after.entrySet())
			if (me.getValue() == null)
				r.sendNotifications(me.getKey(), new NotifyDataHandlerSubscriber(e));
	}

	public void sendHappyResponse() {
		ih.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		ih.failure(cx, err.toString());
	}

	/**
	 * The entries an entity has in the key sets and indexes whose catalogues are named. A key set
	 * entry is the id of its record (mapped to null); an index entry maps the index's id to the
	 * entity's key in it, which ends with the entity's id, as several entities may have the same
	 * field values in an index. A key set with no key fields (fieldNames is null) is keyed by the
	 * entity's type; an entity lacking a key field has no entry there.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> entries(FLEvalContext cx, ClassLoader loader, FieldsContainerWrapper e, List<String> catalogues) {
		Map<String, String> ret = new TreeMap<>();
		if (e == null || catalogues == null)
			return ret;
		try {
			for (String cat : catalogues) {
				ZiIdURI cu = ZiIdURI.fromString(cat);
				String path = cu.uri().getPath();
				boolean index = "secidxcat".equals(cu.uri().getScheme());
				Class<?> clz = Class.forName(path.substring(path.lastIndexOf('/') + 1), false, loader);
				List<String> fieldNames = (List<String>) Reflection.callStatic(clz, "fieldNames", cx);
				if (fieldNames == null)
					fieldNames = List.of("_type");
				String key = null;
				for (String f : fieldNames) {
					Object v = e.get(f);
					if (v == null || v.toString().length() == 0) {
						key = null;
						break;
					}
					key = (key == null ? "" : key + "/") + URLEncoder.encode(v.toString(), "UTF-8");
				}
				if (key == null)
					continue;
				String at = cu.makeScheme(index ? "secidx" : "seckey").toString();
				if (index)
					ret.put(at, key + "/" + URLEncoder.encode(e.id(), "UTF-8"));
				else
					ret.put(at + "/" + key, null);
			}
		} catch (ClassNotFoundException | UnsupportedEncodingException ex) {
			throw WrappedException.wrap(ex);
		}
		return ret;
	}

	/**
	 * Tells a crobag subscribed to an index that an entry's key changed.
	 */
	public static class IndexChanged implements NotifySubscriber {
		private final String was;
		private final String now;
		private final String eid;

		public IndexChanged(String was, String now, String eid) {
			this.was = was;
			this.now = now;
			this.eid = eid;
		}

		@Override
		public void tellSubscriber(UnitOfWork uow, String topic, IdempotentHandler handler) {
			if (!(handler instanceof CrobagUpdateHandler))
				return;
			CrobagUpdateHandler ch = (CrobagUpdateHandler) handler;
			FLEvalContext cx = (FLEvalContext) uow;
			if (was != null && !was.equals(now))
				ch.removekey(cx, new Object[] { was });
			ch.addkey(cx, new Object[] { now, ZiIdURI.fromString(eid) });
		}
	}
}
