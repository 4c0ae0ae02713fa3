/*
 * Callbacks for a create: stored, key already present, or failed.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDACreateHandler {
	void success();
	void alreadyExists();
	void error(Throwable ex);
}
