package org.rallavan.core.concepts;

/**
 * An identity together with the persona it presents.
 */
public interface IdentityAndPersona {
	Identity identity();
	Persona persona();
}
