/*
 * Declares keyed storage operations that each take a UnitOfWork and return nothing, so any outcome
 * has to reach the caller through the handler argument. Options such as expiry come from the three
 * factory methods at the end, and create and touch accept them. Subscriptions pair a topic with an
 * IdempotentHandler, and notifySubscribers takes a NotifySubscriber callback whose parameters
 * carry that same pairing.
 */
package org.rallavan.tdastore;

import java.time.temporal.TemporalUnit;
import java.util.Date;

import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.ExistingRecord;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDALinkHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.tdastore.lowlevel.TDATouchHandler;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.rallavan.tdastore.lowlevel.TDAUpsertHandler;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public interface TDAStorage {
	void retrieve(UnitOfWork uow, String key, TDARetrieveHandler handler);

	void delete(UnitOfWork uow, String key, TDADeleteHandler handler);

	void create(UnitOfWork uow, String key, Object entity, TDACreateHandler handler);
	/**
	 * Same as the four-argument create, with a StorageOptions value added, such as one from
	 * expireAt or expireAfter.
	 */
	void create(UnitOfWork uow, String key, Object entity, StorageOptions options, TDACreateHandler handler);

	<T> void update(UnitOfWork uow, String key, ExistingRecord existing, Object entity, TDAUpdateHandler handler);
	// Upsert will create it if needed and overwrite without coordination.
	// Note that this clobbers any changes or additions, because we don't know if they exist
	void upsert(UnitOfWork uow, String key, Object entity, TDAUpsertHandler handler);
	
	/**
	 * Takes options but no entity, so it acts on the key with those options rather than writing a
	 * value.
	 */
	void touch(UnitOfWork uow, String key, StorageOptions options, TDATouchHandler handler);

	void link(UnitOfWork uow, EntityLink entity, TDALinkHandler handler);

	void subscribe(UnitOfWork uow, String topic, IdempotentHandler handler);
	void unsubscribe(UnitOfWork uow, String topic, IdempotentHandler handler);
	
	public interface NotifySubscriber {
		/**
		 * The parameters match those of subscribe and unsubscribe: a unit of work, a topic and an
		 * IdempotentHandler.
		 */
		void tellSubscriber(UnitOfWork uow, String topic, IdempotentHandler handler);
	}
	void notifySubscribers(UnitOfWork uow, String topic, NotifySubscriber handler);

	StorageOptions storageOptions();
	StorageOptions expireAt(Date instant);
	StorageOptions expireAfter(int timeVal, TemporalUnit timeUnits);
}
