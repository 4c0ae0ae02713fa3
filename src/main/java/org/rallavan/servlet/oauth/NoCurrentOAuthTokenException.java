/*
 * Checked exception carrying the id of the stored login state that was not found.
 */
package org.rallavan.servlet.oauth;

import org.rallavan.intf.ZiId;

public class NoCurrentOAuthTokenException extends Exception {
	private ZiId tokenId;
	
	public NoCurrentOAuthTokenException(ZiId tokenId) {
		this.tokenId = tokenId;
	}
	
	public ZiId tokenId() {
		return tokenId;
	}
}
