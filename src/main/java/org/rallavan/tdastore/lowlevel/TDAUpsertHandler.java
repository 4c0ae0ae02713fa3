/*
 * Callback for an upsert; it has only a success outcome.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDAUpsertHandler {
	void success();
}
