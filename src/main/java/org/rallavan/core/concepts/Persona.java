/*
 * Persona contract whose only operation sets a named string field.
 */
package org.rallavan.core.concepts;

public interface Persona {
	void setField(String field, String value);

}
