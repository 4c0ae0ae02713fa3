/*
 * Defines one callback that receives a unit test step, its traverser and visitor.
 */
package org.torsarix.flas.repository;

import org.torsarix.flas.parsedForm.ut.UnitTestStep;

public interface TraverserModule {

	boolean visitUnitTestStep(Traverser traverser, RepositoryVisitor visitor, UnitTestStep tc);

}
