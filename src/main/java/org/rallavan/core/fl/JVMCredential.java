package org.rallavan.core.fl;

import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;

/**
 * A stored credential: the user id a sign-in names and the identity it signs in as (null until
 * one is bound).
 */
public class JVMCredential implements Credential {
	private final ZiId ziid;
	private final String userid;
	private ZiId identity;

	public JVMCredential(ZiId ziid, String userid) {
		this.ziid = ziid;
		this.userid = userid;
	}

	public ZiId ziid() {
		return ziid;
	}

	@Override
	public ZiId identity() {
		return identity;
	}

	@Override
	public void setIdentity(Identity identity) {
		this.identity = identity.ziid();
	}

	@Override
	public String toString() {
		return "Credential[" + ziid + " " + userid + " -> " + identity + "]";
	}
}
