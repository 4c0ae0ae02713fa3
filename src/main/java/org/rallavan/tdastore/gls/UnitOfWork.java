package org.rallavan.tdastore.gls;

import java.util.concurrent.TimeUnit;

import org.rallavan.ziwsh.intf.EvalContext;

/**
 * A unit of work: relations gather slots and logic, and their writes are applied when it commits.
 */
public interface UnitOfWork extends EvalContext {
	String id();

	<T> void trait(Class<T> cls, T value);
	<T> T trait(Class<T> cls);

	Relation relation(RelationHandler handler);

	void fatalError(Throwable t);

	void enact();
	void setWaitTime(long time, TimeUnit unit);
	void waitForResult();

	boolean hadError();
	Throwable getError();
}
