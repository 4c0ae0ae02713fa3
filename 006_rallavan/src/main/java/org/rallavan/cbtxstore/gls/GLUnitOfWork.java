package org.rallavan.cbtxstore.gls;

import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

public interface GLUnitOfWork extends UnitOfWork {
	void makeReady(Relation r);

	/**
	 * Called by running logic that is about to wait: the unit goes on with its other logic meanwhile.
	 */
	void block();
}
