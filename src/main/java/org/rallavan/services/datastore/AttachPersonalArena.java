package org.rallavan.services.datastore;

import java.util.Map;
import java.util.TreeMap;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.EntityCreated;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

// This is responsible for moving an entity directly from the bench into a personal arena
//
// There MUST be an identity associated with the session for this to work
public class AttachPersonalArena implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ZiIdFactory factory;
	private final FieldsContainerWrapper entity;
	private final EntityCreated handler;
	private final UnitOfWork uow;

	public AttachPersonalArena(ZiIdFactory factory, UnitOfWork uow, RallavanUOW zx, FieldsContainerWrapper entity, EntityCreated handler) {
		this.factory = factory;
		this.uow = uow;
		this.entity = entity;
		this.handler = handler;
	}

	/**
	 * Looks up the arena by the user's personal-arena id and then names attachArena as the next
	 * logic step, which receives it in the "arena" slot.
	 */
	public void getPersonalArena(Relation r, @Slot("user") Identity user) throws GLSException {
		ZiId pa = user.getPersonalArena();
		r.get("arena", pa.toString());
		r.logic("attachArena");
	}
	
	public void attachArena(Relation r, @Slot("user") Identity user, @Slot("arena") Arena personalArena) throws GLSException {
		ZiId pa = personalArena.ziid();
		Map<String, Object> sec = new TreeMap<>();
		sec.put("ownedBy", user.ziid().toString());
		// ownedBy holds the user id as a string, while securedBy holds the arena's ZiId object
		// itself.
		sec.put("securedBy", pa);
		entity.set("_security", sec);
		// The new id comes from the "data" sequence on the unit of work's host, under the "entity"
		// kind.
		ZiId entityID = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "entity");
		logger.info("creating new entity " + entityID + " in attachPersonalArena");
		// Loads the id into the "entityID" slot, then stores the entity under that id.
		r.load("entityID", entityID.toString());
		r.create(entityID.toString(), entity);
		// Links the new entity to the arena's "me" bench. The arena id is repeated as the link's
		// third argument.
		r.link(new EntityOnBench(personalArena.bench("me").ziid(), entityID, personalArena.ziid()));
	}
	
	public void sendReply() {
		// Returns the security-stamped entity together with a handler tied to this unit of work,
		// then signals success.
		handler.created((FLEvalContext) uow, new Object[] { entity, new FailUOWHandler(uow) });
		handler.success(uow);
	}

}
