/*
 * Creates a child arena within a unit of work. createIt gets the parent arena and the names of its
 * key-set catalogues as slots, and checks that the parent and the named bench exist. It gives the
 * prototype a new "arena" id from the factory for this host, stores it and links it onto the
 * bench. It then writes a key entry pointing at the new arena for each key set it has a key in.
 * sendHappyResponse reports the stored prototype, with a FailUOWHandler, as created before
 * signalling success.
 */
package org.rallavan.services.datastore;

import java.util.List;
import java.util.Map;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.EntityCreated;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.pelmeren.exceptions.InvalidUsageException;

/**
 * Creates a new arena from the prototype, under a fresh id, as an entity on the named bench of its
 * parent arena (and so in the parent's key sets).
 */
public class CreateAnArena implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final ZiIdFactory factory;
	private final String onbench;
	/**
	 * Changed in place: createIt sets its "_id", and the same object is later passed to
	 * handler.created.
	 */
	private final JVMFieldsContainerWrapper proto;
	private final EntityCreated handler;

	public CreateAnArena(FLEvalContext cx, UnitOfWork uow, ZiIdFactory factory, String onbench, JVMFieldsContainerWrapper proto, EntityCreated handler) {
		this.cx = cx;
		this.uow = uow;
		this.factory = factory;
		this.onbench = onbench;
		this.proto = proto;
		this.handler = handler;
	}

	public void createIt(Relation r, @Slot("parent") Arena parent, @Slot("secondaries") List<String> secs) {
		if (parent == null) {
			uow.fatalError(new InvalidUsageException("there is no parent arena"));
			return;
		}
		Bench bench = parent.bench(onbench);
		if (bench == null) {
			uow.fatalError(new InvalidUsageException("there is no bench " + onbench + " in " + parent.ziid()));
			return;
		}
		ZiId aid = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "arena");
		logger.info("creating arena " + aid + " on " + bench.ziid());
		proto.set("_id", aid.toString());
		r.create(aid.toString(), proto);
		r.link(new EntityOnBench(bench.ziid(), aid, parent.ziid()));
		// entries maps key-set entries to null and index entries to a key, so only key sets get an
		// entry here; the parent's indexes are not updated.
		for (Map.Entry<String, String> me : PutEntity.entries(cx, cx.getLoader(), proto, secs).entrySet())
			if (me.getValue() == null)
				r.upsert(me.getKey(), new JVMSecondaryKeyEntry(cx, aid.toString()));
	}

	public void sendHappyResponse() {
		handler.created(cx, new Object[] { proto, new FailUOWHandler(uow) });
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}
}
