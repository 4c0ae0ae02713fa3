package org.rallavan.tdastore.support;

import java.util.concurrent.atomic.AtomicInteger;

import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.EvalContextFactory;
import org.rallavan.ziwsh.intf.Param;

/**
 * Makes units of work over one storage and remembers which unit each thread is working for. As an
 * EvalContextFactory it gives the WebSocket API its contexts, which BrokerDelegate uses as units.
 */
public class ThreadAwareTxManager implements TxManager, EvalContextFactory {
	private final TDAStorage storage;
	private final ClassLoader loader;
	private final ThreadLocal<UnitOfWork> current = new ThreadLocal<>();
	private final AtomicInteger nextId = new AtomicInteger();

	public ThreadAwareTxManager(@Param("storage") TDAStorage storage, @Param("classLoader") ClassLoader loader) {
		this.storage = storage;
		this.loader = loader;
	}

	@Override
	public UnitOfWork newUnit() {
		return new GLSUnitOfWork(this, storage, loader, "uow" + nextId.incrementAndGet());
	}

	@Override
	public EvalContext newContext() {
		return newUnit();
	}

	@Override
	public UnitOfWork currentUOW() {
		return current.get();
	}

	public void currentThreadUOW(UnitOfWork uow) {
		if (uow == null)
			current.remove();
		else
			current.set(uow);
	}
}
