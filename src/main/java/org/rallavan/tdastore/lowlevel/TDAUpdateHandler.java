/*
 * Callbacks for an update: written, or failed, for example on a version clash.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDAUpdateHandler {
	void success();
	void error(Throwable ex);
}
