/*
 * Holds an identity and its persona as given and returns each one from its accessor.
 * StoredRallavanCore.newIdentity returns one of these after creating both.
 */
package org.rallavan.core.fl;

import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;

public class IdentityAndPersonaPair implements IdentityAndPersona {
	private final Identity identity;
	private final Persona persona;

	public IdentityAndPersonaPair(Identity identity, Persona persona) {
		this.identity = identity;
		this.persona = persona;
	}

	@Override
	public Identity identity() {
		return identity;
	}

	@Override
	public Persona persona() {
		return persona;
	}
}
