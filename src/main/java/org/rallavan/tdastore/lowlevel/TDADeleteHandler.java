/*
 * Callback for a delete; it has only a success outcome.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDADeleteHandler {
	void success();
}
