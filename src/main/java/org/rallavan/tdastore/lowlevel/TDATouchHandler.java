/*
 * Callbacks for changing a key's expiry: done or failed.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDATouchHandler {
	void success();
	void error(Throwable ex);
}
