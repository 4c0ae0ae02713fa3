/*
 * Declares storage operations paired with the UnitOfWork returned by uow(), so unlike TDAStorage
 * its calls take neither a unit of work nor a result handler. Besides reads, writes and
 * subscriptions, it accepts named steps: logic, whenCommitted, whenRolledBack and atEnd may throw
 * GLSException, while background does not.
 */
package org.rallavan.tdastore.gls;

import java.util.List;
import java.util.function.Function;

import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.StorageOptions;
import org.rallavan.tdastore.TDAStorage.NotifySubscriber;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public interface Relation {
	UnitOfWork uow();

	void makeReady();

	void get(String key, String range);
	/**
	 * The mapper's type parameters are unbounded wildcards, so its input and output types are not
	 * checked here.
	 */
	void get(String key, String range, Function<?, ?> mapper);
	void getList(String key, List<String> range);
	void load(Object obj);
	void load(String key, Object obj);
	void links(String key, String type, String id);

	void logic(String name) throws GLSException;
	void logic(RelationHandler handler, String name) throws GLSException;

	void create(String key, Object value);
	void create(String key, Object value, StorageOptions opts);
	void createOrRetry(String key, Object value);
	void createOrRetry(String key, Object value, StorageOptions opts);
	void link(EntityLink link);
	void upsert(String key, Object value);
	void update(String key, Object value);
	void touch(String key, StorageOptions opts);
	void delete(String key);
	void subscribe(String topic, IdempotentHandler handler);
	/**
	 * Takes the same NotifySubscriber callback type that TDAStorage.notifySubscribers accepts.
	 */
	void sendNotifications(String topic, NotifySubscriber notifier);
	
	void whenCommitted(String name) throws GLSException;
	void whenRolledBack(String name) throws GLSException;
	void atEnd(String name) throws GLSException;
	void background(String name);
}
