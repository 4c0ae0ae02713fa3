/*
 * Intercepts crobag callbacks so entries whose value is a ZiIdURI are resolved before the wrapped
 * handler sees them. present subscribes each such entry through the ContainerDataStore with a
 * PendingUpdate and delays the handler's present until every one has answered through value or
 * missing. addkey does the same for a single new key but keeps it in a separate changes list.
 * getDone removes a finished update and queues the deferred present or a display refresh. The
 * pending and changes lists, the crobag and the callback are shared, and all access to them is
 * synchronized on the outer instance.
 */
package org.rallavan.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.ContainsCard;
import org.torsarix.jvm.builtin.CroEntry;
import org.torsarix.jvm.builtin.Crobag;
import org.torsarix.jvm.builtin.UpdateDisplay;
import org.torsarix.jvm.container.UpdatesDisplay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CrobagHandler;
import org.rallavan.CrobagUpdateHandler;
import org.rallavan.DataHandler;
import org.rallavan.common.ZiIdURI;
import org.rallavan.ziwsh.intf.EvalContext;

public class OnCrobagUpdate implements CrobagUpdateHandler {
	/**
	 * One subscription for one crobag key. It does not override equals, so list membership is by
	 * object identity.
	 */
	public class PendingUpdate implements DataHandler {
		private final String key;

		public PendingUpdate(String key) {
			this.key = key;
		}

		@Override
		public void success(EvalContext cx) {
		}
		
		@Override
		public void failure(EvalContext cx, Object error) {
		}
		
		@Override
		public Object name() {
			return null;
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			getDone(cx, this);
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			Object val = args[0];
			// Stores the fetched object under the same key before this update is marked done, unless a
			// later present has dropped this update.
			synchronized (OnCrobagUpdate.this) {
				// An update still listed in pending or changes stores the fetched object under its
				// key. Once a newer present has cleared both lists, the value is not written.
				if ((pending != null && pending.contains(this)) || changes.contains(this))
					crobag._change(cx, "put", key, null, val);
			}
			getDone(cx, this);
			return null;
		}

		@Override
		public String toString() {
			return "CrobagPending[" + key + "]";
		}
	}

	public final Logger logger = LoggerFactory.getLogger("TorsarixLib");
	private final ContainerDataStore cds;
	private final CrobagHandler ch;
	private final UpdatesDisplay card;
	private Crobag crobag;
	private List<PendingUpdate> pending;
	/**
	 * Updates started by addkey. Each present replaces this with a fresh list, so their later
	 * results only reach the log.
	 */
	private List<PendingUpdate> changes = new ArrayList<>();
	private Object presentCB;

	public OnCrobagUpdate(ContainerDataStore cds, CrobagHandler ch) {
		this.cds = cds;
		this.ch = ch;
		// With no card, getDone queues no UpdateDisplay messages.
		if (ch instanceof ContainsCard)
			this.card = ((ContainsCard)ch)._card();
		else
			this.card = null;
	}
	
	@Override
	public Object name() {
		return getClass().getName();
	}
	@Override
	public void success(EvalContext cx) {
		ch.success(cx);
	}

	@Override
	public void failure(EvalContext cx, Object error) {
		ch.failure(cx, error);
	}
	
	@Override
	public Object missing(FLEvalContext cx, Object[] args) {
		return ch.missing(cx, args);
	}
	
	@Override
	public synchronized Object present(FLEvalContext cx, Object[] args) {
		crobag = (Crobag) args[0];
		presentCB = args[1];
		crobag._attachTo(card);
        // Built as a local list and installed only after cancelPending, so updates from an earlier
        // present are forgotten. For example, two ZiIdURI entries among three give two
        // subscriptions, and the handler's present waits for both. With none, it is called at
        // once.
        List<PendingUpdate> pending = new ArrayList<>();
		for (CroEntry ce : crobag) {
			if (ce.val instanceof ZiIdURI) {
				PendingUpdate pu = new PendingUpdate(ce.key);
				cds.subscribe(cx, new Object[] {ce.val, pu});
				pending.add(pu);
			}
		}
		cancelPending();
		if (pending.isEmpty()) {
			return ch.present(cx, args);
		} else {
			this.pending = pending;
			return null;
		}
	}

	@Override
	public synchronized Object addkey(FLEvalContext cx, Object[] args) {
		String key = (String) args[0];
		Object val = args[1];
		if (val instanceof ZiIdURI) {
			PendingUpdate pu = new PendingUpdate(key);
			cds.subscribe(cx, new Object[] {val, pu});
			changes.add(pu);
			return null;
		} else {
			// A plain value goes straight into the crobag. The display refresh is returned alone,
			// or paired with insert's result when that is non-null.
			Object ret = crobag.insert(cx, new Object[] {key, val});
			UpdateDisplay ud = new UpdateDisplay(cx, card);
			if (ret == null)
				return ud;
			else
				return Arrays.asList(ret, ud);
		}
	}
	
	@Override
	public Object removekey(FLEvalContext cx, Object[] args) {
		return null;
	}

	/**
	 * Sorts a finished update into one of three cases: last of the pending set, a tracked change,
	 * or unknown.
	 */
	private synchronized void getDone(FLEvalContext cx, PendingUpdate pu) {
		if (pending != null && pending.contains(pu)) {
			pending.remove(pu);
			if (pending.isEmpty()) {
				// The deferred present reuses the crobag and callback saved by present. Setting
				// pending to null afterwards ends the batch.
				cx.queueMessages(ch.present(cx, new Object[] {crobag, presentCB}));
				if (card != null) {
					cx.queueMessages(new UpdateDisplay(cx, card));
				}
				pending = null;
			}
		} else if (changes.contains(pu)) {
			changes.remove(pu);
			if (card != null)
				cx.queueMessages(new UpdateDisplay(cx, card));
		} else {
			logger.info("ignoring pending update " + pu + " because it was not found");
		}
	}

	private void cancelPending() {
		pending = null;
		changes = new ArrayList<PendingUpdate>();
	}
}
