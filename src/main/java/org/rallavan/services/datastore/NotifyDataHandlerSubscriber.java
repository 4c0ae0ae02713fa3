/*
 * Notification callback that gives a stored value to subscribed data handlers. Each subscriber
 * that is a DataHandler has value called with the translated value and a FailUOWHandler for the
 * unit of work; other subscribers are skipped.
 */
package org.rallavan.services.datastore;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.DataHandler;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.tdastore.TDAStorage.NotifySubscriber;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.exceptions.WrappedException;

/**
 * Tells each DataHandler subscribed to a topic the new value, as SubscribeTo told it the first one.
 */
public class NotifyDataHandlerSubscriber implements NotifySubscriber {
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
			// Checked exceptions from the handler are rethrown unchecked, since tellSubscriber
			// declares none.
			throw WrappedException.wrap(ex);
		}
	}
}
