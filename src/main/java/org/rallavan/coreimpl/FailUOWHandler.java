package org.rallavan.coreimpl;

import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * A handler whose failure fails (rolls back) the unit of work it was made for.
 */
public class FailUOWHandler implements IdempotentHandler {
	private final UnitOfWork uow;

	public FailUOWHandler(UnitOfWork uow) {
		this.uow = uow;
	}

	@Override
	public void success(EvalContext cx) {
	}

	@Override
	public void failure(EvalContext cx, Object error) {
		uow.fatalError(error instanceof Throwable ? (Throwable) error : new RuntimeException(String.valueOf(error)));
	}
}
