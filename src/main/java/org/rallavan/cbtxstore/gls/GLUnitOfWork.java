package org.rallavan.cbtxstore.gls;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

public interface GLUnitOfWork extends UnitOfWork, FLEvalContext {
	void makeReady(Relation r);

	/**
	 * Called by running logic that is about to wait: the unit goes on with its other logic meanwhile.
	 */
	void block();
}
