package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface TxManager {
	UnitOfWork newUnit();

	/**
	 * The unit whose logic the calling thread is running, or null.
	 */
	UnitOfWork currentUOW();
}
