/*
 * Callbacks for a read: absent, found with its version, or failed.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDARetrieveHandler {
	void notfound();
	<T> void found(RetrievedObject<T> retrieved);
	void error(Throwable ex);
}
