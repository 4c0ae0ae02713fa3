/*
 * Callback for adding a link; it has only a success outcome.
 */
package org.rallavan.tdastore.lowlevel;

public interface TDALinkHandler {
	void success();
}
