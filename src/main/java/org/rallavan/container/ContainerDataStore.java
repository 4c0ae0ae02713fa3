/*
 * Client-side DataStore that forwards every operation to a DataStore proxy obtained from the
 * broker. The proxy is fetched lazily on the first call, so the broker must be injected through
 * broker() before any operation runs. Most methods pass their arguments straight through.
 * secondaryIndex also wraps the caller's crobag handler in an OnCrobagUpdate that points back to
 * this store, so that later subscriptions go through the same proxy.
 */
package org.rallavan.container;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.InterestedInBroker;
import org.rallavan.CrobagHandler;
import org.rallavan.DataStore;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.ObjectMarshaller;

public class ContainerDataStore implements DataStore, InterestedInBroker {
	private ZiwshBroker broker;
	private DataStore ds;

	@Override
	public void broker(ZiwshBroker broker) {
		this.broker = broker;
	}

	/**
	 * Runs at the start of every forwarding method, so only the first call asks the server for the
	 * proxy. Later calls reuse the cached one.
	 */
	private void ensureProxy() {
		if (ds == null) {
			ds = broker.requireFromServer(DataStore.class);
		}
	}

	@Override
	public Object name() {
		// Reports the interface name rather than this class name, so it registers under the same
		// name as the service it stands in for.
		return DataStore.class.getName();
	}

	@Override
	public Object addBench(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.addBench(cx, args);
	}

	@Override
	public Object attachPersonalArena(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.attachPersonalArena(cx, args);
	}

	@Override
	public Object attachSecondaryIndex(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.attachSecondaryIndex(cx, args);
	}

	@Override
	public Object attachSecondaryKeyset(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.attachSecondaryKeyset(cx, args);
	}

	@Override
	public Object createArena(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.createArena(cx, args);
	}

	@Override
	public Object domain(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.domain(cx, args);
	}

	@Override
	public Object join(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.join(cx, args);
	}

	@Override
	public Object my(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.my(cx, args);
	}

	@Override
	public Object publish(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.publish(cx, args);
	}

	@Override
	public Object put(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.put(cx, args);
	}

	@Override
	public Object putMy(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.putMy(cx, args);
	}

	@Override
	public Object secondaryByType(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.secondaryByType(cx, args);
	}

	@Override
	public Object secondaryIndex(FLEvalContext cx, Object[] args) {
		ensureProxy();
		// The handler must sit at index 3. It is passed through BrokerIdemInvoker.resolveReal
		// before wrapping, so OnCrobagUpdate calls the resolved handler.
		CrobagHandler ch = (CrobagHandler) args[3];
		ch = (CrobagHandler) ObjectMarshaller.BrokerIdemInvoker.resolveReal(ch);
		OnCrobagUpdate cuh = new OnCrobagUpdate(this, ch);
		// Only the first four arguments are forwarded, with the wrapper in place of the original
		// handler. Any further entries in args are dropped.
		return ds.secondaryIndex(cx, new Object[] {args[0], args[1], args[2], cuh});
	}

	@Override
	public Object secondaryKey(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.secondaryKey(cx, args);
	}

	@Override
	public Object subscribe(FLEvalContext cx, Object[] args) {
		ensureProxy();
		return ds.subscribe(cx, args);
	}
}
