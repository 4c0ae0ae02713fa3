/*
 * Keeps an identity's own id, root persona and personal arena, which are fixed at construction,
 * and a list of credential ids that grows with each addCredential.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;

/**
 * A stored identity: its root persona, its personal arena and the credentials that sign in as it.
 */
public class JVMIdentity implements Identity {
	private final ZiId ziid;
	private final ZiId rootPersona;
	private final ZiId personalArena;
	private final List<ZiId> credentials = new ArrayList<>();

	public JVMIdentity(ZiId ziid, ZiId rootPersona, ZiId personalArena) {
		this.ziid = ziid;
		this.rootPersona = rootPersona;
		this.personalArena = personalArena;
	}

	@Override
	public ZiId ziid() {
		return ziid;
	}

	@Override
	public void addCredential(FLEvalContext cx, Credential cred) {
		// Stores only the credential's id. Any Credential that is not a JVMCredential throws
		// ClassCastException, and adding one twice keeps both.
		credentials.add(((JVMCredential) cred).ziid());
	}

	@Override
	public ZiId getRootPersona() {
		return rootPersona;
	}

	@Override
	public ZiId getPersonalArena() {
		return personalArena;
	}

	@Override
	public String toString() {
		// Leaves out the personal arena.
		return "Identity[" + ziid + " " + rootPersona + " " + credentials + "]";
	}
}
