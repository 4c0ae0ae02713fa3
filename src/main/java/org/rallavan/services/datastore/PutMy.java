package org.rallavan.services.datastore;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.TypeOf;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Writes the user's own record of a type: one not yet saved is created at the user's "my" id for
 * the type (the id my() reads), a saved one is written back under its id.
 */
public class PutMy implements RelationHandler {
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final UnitOfWork uow;
	private final ZiId user;
	private final FieldsContainerWrapper fcw;
	private final TypeOf ty;
	private final IdempotentHandler handler;
	private String id;

	public PutMy(TDAStorage storage, RallavanUOW zx, ZiIdFactory factory, UnitOfWork uow, ZiId user, FieldsContainerWrapper fcw, TypeOf ty, String id, IdempotentHandler handler) {
		this.storage = storage;
		this.factory = factory;
		this.uow = uow;
		this.user = user;
		this.fcw = fcw;
		this.ty = ty;
		this.id = id;
		this.handler = handler;
	}

	public void createIfNew(Relation r) {
		if (id == null) {
			id = factory.simple("my", uow.trait(UOWHost.class).host, ty.typeName(), ((ZiIdURI) user).unique().replace("/identity/", "")).toString();
			fcw.set("_id", id);
			r.create(id, fcw);
		} else
			r.upsert(id, fcw);
	}

	public void sendSuccessAndNotify() {
		handler.success((FLEvalContext) uow);
		storage.notifySubscribers(uow, id, new NotifyDataHandlerSubscriber(fcw));
	}
}
