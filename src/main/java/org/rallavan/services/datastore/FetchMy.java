package org.rallavan.services.datastore;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.DataHandler;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;

/**
 * Gives the user's own record of a type (value, or missing), then keeps the handler subscribed to
 * it, so putMy tells it of the next.
 */
public class FetchMy implements RelationHandler {
	private final UnitOfWork uow;
	private final ZiId simple;
	private final DataHandler handler;

	public FetchMy(UnitOfWork uow, ZiId simple, DataHandler handler) {
		this.uow = uow;
		this.simple = simple;
		this.handler = handler;
	}

	public void checkIfMissing(Relation r, @Slot("currentMy") Object my) throws Exception {
		FLEvalContext cx = (FLEvalContext) uow;
		r.subscribe(simple.toString(), handler);
		if (my == null)
			handler.missing(cx, new Object[] { new FailUOWHandler(uow) });
		else
			handler.value(cx, new Object[] { SubscribeTo.translate(cx, my), new FailUOWHandler(uow) });
		handler.success(cx);
	}
}
