/*
 * Holds every key in one HashMap of records. Each record has a value, a version drawn from one
 * counter shared by all keys, and an optional expiry. All map access happens under the instance
 * lock, and handlers are called after the lock is released, except in link and notifySubscribers.
 * Update compares the caller's ExistingRecord version with the stored one, so a write based on a
 * stale read fails. Expiry is checked lazily whenever a key is looked up. Subscribers are grouped
 * by topic and told from a snapshot taken under the lock.
 */
package org.rallavan.storage.memory;

import java.time.Instant;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.StorageOptions;
import org.rallavan.tdastore.Subscriptions;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.ExistingRecord;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDALinkHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.tdastore.lowlevel.TDATouchHandler;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.rallavan.tdastore.lowlevel.TDAUpsertHandler;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * TDAStorage kept in this process's memory. Handlers are called before each operation returns.
 * Links are kept as a list of ranges under the key "table/hash".
 */
public class MemoryTDAStorage implements TDAStorage {
	private static final Logger logger = LoggerFactory.getLogger("MemoryStorage");

	/**
	 * Value and version never change. expireAt can change so that touch can alter a record's
	 * expiry in place.
	 */
	private static class Record {
		final Object value;
		final long version;
		Date expireAt;

		Record(Object value, long version, Date expireAt) {
			this.value = value;
			this.version = version;
			this.expireAt = expireAt;
		}
	}

	private final Map<String, Record> store = new HashMap<>();
	private final Map<String, Set<IdempotentHandler>> subscribers = new HashMap<>();
	/**
	 * Shared by every key, so each write gets a new number. For example, create gives 1 and a
	 * later update gives 2, so an update still holding version 1 is refused.
	 */
	private long nextVersion = 1;

	// an expired record is dropped when it is next looked at
	private Record current(String key) {
		Record r = store.get(key);
		// A record whose expiry equals the current time already counts as expired.
		if (r != null && r.expireAt != null && !r.expireAt.after(new Date())) {
			logger.debug("record " + key + " expired at " + r.expireAt);
			store.remove(key);
			return null;
		}
		return r;
	}

	private void put(String key, Object entity, Date expireAt) {
		// Every put gets a new version, even for an existing key.
		store.put(key, new Record(entity, nextVersion++, expireAt));
	}

	@Override
	public void retrieve(UnitOfWork uow, String key, TDARetrieveHandler handler) {
		Record r;
		synchronized (this) {
			// Only the lookup is locked; the handler runs outside the lock.
			r = current(key);
		}
		if (r == null)
			handler.notfound();
		else
			handler.found(new RetrievedObject<Object>(r.value, new ExistingRecord(r.version)));
	}

	@Override
	public void delete(UnitOfWork uow, String key, TDADeleteHandler handler) {
		synchronized (this) {
			// Deleting a missing key still reports success.
			store.remove(key);
		}
		handler.success();
	}

	@Override
	public void create(UnitOfWork uow, String key, Object entity, TDACreateHandler handler) {
		// Default options carry no expiry.
		create(uow, key, entity, storageOptions(), handler);
	}

	@Override
	public void create(UnitOfWork uow, String key, Object entity, StorageOptions options, TDACreateHandler handler) {
		boolean exists;
		synchronized (this) {
			// An expired record counts as absent, so a create can take its key.
			exists = current(key) != null;
			if (!exists)
				put(key, entity, options.expireAt);
		}
		if (exists)
			handler.alreadyExists();
		else
			handler.success();
	}

	@Override
	public <T> void update(UnitOfWork uow, String key, ExistingRecord existing, Object entity, TDAUpdateHandler handler) {
		String problem = null;
		synchronized (this) {
			Record r = current(key);
			if (r == null)
				problem = "there is no record " + key + " to update";
			else if (existing != null && existing.version != r.version)
				problem = "record " + key + " has changed since it was read";
			else
				put(key, entity, r.expireAt);
		}
		if (problem != null)
			handler.error(new RuntimeException(problem));
		else
			handler.success();
	}

	@Override
	public void upsert(UnitOfWork uow, String key, Object entity, TDAUpsertHandler handler) {
		synchronized (this) {
			// Upsert always stores a record that never expires, even if the old one had an expiry.
			put(key, entity, null);
		}
		handler.success();
	}

	@Override
	public void touch(UnitOfWork uow, String key, StorageOptions options, TDATouchHandler handler) {
		Record r;
		synchronized (this) {
			r = current(key);
			if (r != null)
				r.expireAt = options.expireAt;
		}
		if (r == null)
			handler.error(new RuntimeException("there is no record " + key + " to touch"));
		else
			handler.success();
	}

	@Override
	public void link(UnitOfWork uow, EntityLink entity, TDALinkHandler handler) {
		// For example, table "users" and hash "42" give the key "users/42".
		String key = entity.table() + "/" + entity.hash();
		synchronized (this) {
			Record r = current(key);
			@SuppressWarnings("unchecked")
			List<String> ranges = r == null ? new ArrayList<>() : new ArrayList<>((List<String>) r.value);
			if (!ranges.contains(entity.range()))
				ranges.add(entity.range());
			put(key, ranges, null);
		}
		handler.success();
	}

	@Override
	public void subscribe(UnitOfWork uow, String topic, IdempotentHandler handler) {
		synchronized (this) {
			// A set, so the same handler subscribed twice to one topic is held once and told once.
			subscribers.computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(handler);
		}
		// Only a unit carrying a Subscriptions trait gets an undo registered, which endAll later
		// runs to unsubscribe.
		Subscriptions made = uow.trait(Subscriptions.class);
		if (made != null)
			made.made(() -> unsubscribe(uow, topic, handler));
	}

	@Override
	public synchronized void unsubscribe(UnitOfWork uow, String topic, IdempotentHandler handler) {
		Set<IdempotentHandler> s = subscribers.get(topic);
		if (s != null)
			s.remove(handler);
	}

	@Override
	public void notifySubscribers(UnitOfWork uow, String topic, NotifySubscriber handler) {
		List<IdempotentHandler> tell;
		synchronized (this) {
			// Copied under the lock, so subscribers can subscribe or unsubscribe while being told
			// without concurrent modification.
			tell = new ArrayList<>(subscribers.getOrDefault(topic, Set.of()));
		}
		// a subscriber that cannot be told does not keep the others from being told
		for (IdempotentHandler ih : tell) {
			try {
				handler.tellSubscriber(uow, topic, ih);
			} catch (Exception ex) {
				logger.error("could not tell a subscriber to " + topic, ex);
			}
		}
	}

	@Override
	public StorageOptions storageOptions() {
		return new StorageOptions(null);
	}

	@Override
	public StorageOptions expireAt(Date instant) {
		return new StorageOptions(instant);
	}

	@Override
	public StorageOptions expireAfter(int timeVal, TemporalUnit timeUnits) {
		// The expiry is fixed when this is called; Instant.plus rejects units such as MONTHS with
		// an exception.
		return new StorageOptions(Date.from(Instant.now().plus(timeVal, timeUnits)));
	}
}
