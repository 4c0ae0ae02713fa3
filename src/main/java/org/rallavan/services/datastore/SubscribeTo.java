/*
 * Relation handler that sends a stored item's current value to a DataHandler and subscribes that
 * handler to later changes. returnAndSubscribe registers the subscription first, then reports the
 * value if there is one, then success. Any exception is logged and sent to the handler as a
 * failure. translate is shared with GetSecondaryKey. It swaps a record that names a "_projection"
 * class for a new instance of that class.
 */
package org.rallavan.services.datastore;

import java.lang.reflect.InvocationTargetException;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

public class SubscribeTo implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final TDAStorage storage;
	private final UnitOfWork uow;
	private final String simple;
	private final DataHandler handler;

	public SubscribeTo(TDAStorage storage, UnitOfWork uow, String simple, DataHandler handler) {
		this.storage = storage;
		this.uow = uow;
		this.simple = simple;
		this.handler = handler;
	}
	
	public void returnAndSubscribe(Relation r, @Slot("item") Object item) {
		// The subscription is made before the current value is sent.
		storage.subscribe(uow, simple, handler);
		try {
			FLEvalContext cx = (FLEvalContext)uow;
			// A null item, meaning nothing is stored yet, sends only success.
			if (item != null)
				handler.value(cx, new Object[] { translate(cx, item), new FailUOWHandler(uow) });
			handler.success(cx);
		} catch (Exception ex) {
			logger.error("failed to send subscription value", ex);
			// A translation or handler error still reaches the handler as a failure string.
			handler.failure(uow, ex.toString());
		}
	}
	
	public static Object translate(FLEvalContext cx, Object item) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Only field wrappers with a non-null _projection are replaced. Any other item is returned
		// unchanged.
		if (item instanceof FieldsContainerWrapper) {
			FieldsContainerWrapper fcw = (FieldsContainerWrapper) item;
			String clz = (String) fcw.get("_projection");
			if (clz != null) {
				@SuppressWarnings("unchecked")
				Class<FieldsContainerWrapper> ac = (Class<FieldsContainerWrapper>) Class.forName(clz, false, cx.getLoader());
				FieldsContainerWrapper ret = ac.getConstructor(FLEvalContext.class).newInstance(cx);
				// The new instance gets only the original's id. No other fields are copied.
				ret.set("_id", fcw.id());
				return ret; 
			}
		}
		return item;
	}

}
