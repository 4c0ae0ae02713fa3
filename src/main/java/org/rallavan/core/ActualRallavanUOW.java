package org.rallavan.core;

import org.rallavan.intf.RallavanUOW;
import org.rallavan.intf.ZiId;
import org.rallavan.openid.fl.RallavanSecurityToken;

/**
 * The trait of a unit of work run for the user bound to a session token.
 */
public class ActualRallavanUOW implements RallavanUOW {
	private final RallavanSecurityToken token;

	public ActualRallavanUOW(RallavanSecurityToken token) {
		this.token = token;
	}

	/**
	 * The identity the token is bound to; null while the session is bound to nobody.
	 */
	@Override
	public ZiId userIdentity() {
		return (ZiId) token.get("identity");
	}
}
