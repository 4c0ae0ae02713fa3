/*
 * Adds a bench to an arena record within a unit of work. createBenchInArena gets the arena as a
 * slot and copies its existing "benches" and "permissions" maps. It adds an entry for the new
 * bench name to each map and writes the arena back through the relation. A missing arena becomes a
 * fatal error on the unit of work, and nothing is written. sendHappyResponse and
 * sendFailureResponse pass the outcome to the idempotent handler, using the context held from
 * construction.
 */
package org.rallavan.services.datastore;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.exceptions.InvalidUsageException;

/**
 * Adds a named bench to an arena: the arena's "benches" names its id (the arena's id with the
 * name appended) and "permissions" the permissions it was given.
 */
public class AddBenchToArena implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final String bench;
	/**
	 * Stored unchanged as the bench's value in the arena's "permissions" map.
	 */
	private final List<Object> perms;
	private final IdempotentHandler handler;

	public AddBenchToArena(FLEvalContext cx, UnitOfWork uow, String bench, List<Object> perms, IdempotentHandler handler) {
		this.cx = cx;
		this.uow = uow;
		this.bench = bench;
		this.perms = perms;
		this.handler = handler;
	}

	@SuppressWarnings("unchecked")
	public void createBenchInArena(Relation r, @Slot("arena") FieldsContainerWrapper arena) {
		if (arena == null) {
			uow.fatalError(new InvalidUsageException("there is no arena to add bench " + bench + " to"));
			return;
		}
		// Fresh TreeMaps are filled from the stored maps, so the maps written back are sorted by
		// bench name, and a field the arena lacks starts out empty.
		Map<String, Object> benches = new TreeMap<>();
		if (arena.get("benches") != null)
			benches.putAll((Map<String, Object>) arena.get("benches"));
		Map<String, Object> permissions = new TreeMap<>();
		if (arena.get("permissions") != null)
			permissions.putAll((Map<String, Object>) arena.get("permissions"));
		String bid = ZiIdURI.fromString(arena.id()).append(bench).toString();
		logger.info("adding bench " + bid + " to " + arena.id());
		// A bench name that is already present has its id and permissions replaced rather than
		// rejected.
		benches.put(bench, bid);
		permissions.put(bench, perms);
		arena.set("benches", benches);
		arena.set("permissions", permissions);
		// Only the arena record is written; no separate bench record is created here.
		r.update(arena.id(), arena);
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}
}
