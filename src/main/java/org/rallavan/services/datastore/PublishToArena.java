/*
 * Publishes an existing entity into an arena within a unit of work. publishToArena gets the
 * entity, the arena and the arena's key-set catalogue names as slots. It links the entity onto
 * each requested bench. It then writes a key entry for each key set the entity has a key in, and
 * notifies that key's subscribers with the entity. The response methods report to the idempotent
 * handler.
 */
package org.rallavan.services.datastore;

import java.util.List;
import java.util.Map;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.exceptions.InvalidUsageException;

/**
 * Makes a saved entity available in an arena: on each of the named benches, and in the arena's
 * key sets (whose subscribers are told of it).
 */
public class PublishToArena implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final ClassLoader loader;
	private final UnitOfWork uow;
	private final List<String> benches;
	private final IdempotentHandler handler;

	public PublishToArena(FLEvalContext cx, ClassLoader loader, UnitOfWork uow, List<String> benches, IdempotentHandler handler) {
		this.cx = cx;
		this.loader = loader;
		this.uow = uow;
		this.benches = benches;
		this.handler = handler;
	}

	public void publishToArena(Relation r, @Slot("thing") FieldsContainerWrapper thing, @Slot("arena") Arena arena, @Slot("secondaries") List<String> secs) {
		// A missing entity or arena fails the whole unit of work; the message prints whichever of
		// them is null.
		if (thing == null || arena == null) {
			uow.fatalError(new InvalidUsageException("cannot publish " + thing + " to " + arena));
			return;
		}
		ZiId tid = ZiIdURI.fromString(thing.id());
		for (String b : benches) {
			Bench bench = arena.bench(b);
			// An unknown bench stops the loop and skips all key entries, after links for the
			// earlier benches have already been requested.
			if (bench == null) {
				uow.fatalError(new InvalidUsageException("there is no bench " + b + " in " + arena.ziid()));
				return;
			}
			r.link(new EntityOnBench(bench.ziid(), tid, arena.ziid()));
		}
		for (Map.Entry<String, String> me : PutEntity.entries(cx, loader, thing, secs).entrySet()) {
			// Non-null values are index entries, which this class leaves alone. Unlike PutEntity,
			// no check is made for a key already held by another entity before the upsert.
			if (me.getValue() != null)
				continue;
			logger.info("publishing " + tid + " as " + me.getKey());
			r.upsert(me.getKey(), new JVMSecondaryKeyEntry(cx, thing.id()));
			r.sendNotifications(me.getKey(), new NotifyDataHandlerSubscriber(thing));
		}
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}
}
