/*
 * Puts a persona on a bench of an arena within a unit of work. joinArena gets the arena as a slot
 * and fails the unit of work if the arena or the named bench is missing. It creates the persona
 * when it has no id yet, then links it onto the bench. The two response methods pass the outcome
 * to the idempotent handler.
 */
package org.rallavan.services.datastore;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.common.ZiIdURI;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.exceptions.InvalidUsageException;

/**
 * Places the user's persona on a bench of an arena. A persona not yet saved is first created,
 * under a fresh id, owned by the user.
 */
public class JoinArena implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final ZiIdFactory factory;
	private final String bench;
	private final ZiId user;
	/**
	 * Changed in place when unsaved: it gains "_id" and "ownedBy".
	 */
	private final FieldsContainerWrapper persona;
	private final IdempotentHandler handler;

	public JoinArena(FLEvalContext cx, UnitOfWork uow, ZiIdFactory factory, String bench, ZiId user, FieldsContainerWrapper persona, IdempotentHandler handler) {
		this.cx = cx;
		this.uow = uow;
		this.factory = factory;
		this.bench = bench;
		this.user = user;
		this.persona = persona;
		this.handler = handler;
	}

	public void joinArena(Relation r, @Slot("arena") Arena arena) {
		// A null arena and a missing bench lead to the same error.
		Bench b = arena == null ? null : arena.bench(bench);
		if (b == null) {
			uow.fatalError(new InvalidUsageException("there is no bench " + bench + " to join"));
			return;
		}
		ZiId pid;
		// An unsaved persona gets a new "persona" id for this host and an owner of the user. A
		// saved one is only linked, so its owner is not checked or changed here.
		if (persona.id() == null) {
			pid = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "persona");
			persona.set("_id", pid.toString());
			persona.set("ownedBy", user.toString());
			r.create(pid.toString(), persona);
		} else
			pid = ZiIdURI.fromString(persona.id());
		logger.info("placing persona " + pid + " on " + b.ziid());
		r.link(new EntityOnBench(b.ziid(), pid, arena.ziid()));
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}
}
