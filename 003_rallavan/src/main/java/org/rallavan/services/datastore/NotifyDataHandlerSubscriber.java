package org.rallavan.services.datastore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.torsarix.jvm.FLEvalContext;
import org.rallavan.DataHandler;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.tdastore.TDAStorage.NotifySubscriber;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Tells each DataHandler subscribed to a topic the new value, as SubscribeTo told it the first one.
 */
public class NotifyDataHandlerSubscriber implements NotifySubscriber {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final Object value;

	public NotifyDataHandlerSubscriber(Object value) {
		this.value = value;
	}

	@Override
	public void tellSubscriber(UnitOfWork uow, String topic, IdempotentHandler handler) {
		if (!(handler instanceof DataHandler))
			return;
		FLEvalContext cx = (FLEvalContext) uow;
		try {
			((DataHandler) handler).value(cx, new Object[] { SubscribeTo.translate(cx, value), new FailUOWHandler(uow) });
		} catch (Exception ex) {
			logger.error("failed to send the new value of " + topic, ex);
		}
	}
}
