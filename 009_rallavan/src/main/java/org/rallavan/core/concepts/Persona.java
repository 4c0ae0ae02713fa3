/*
 * Contract for a persona whose named fields are set from string values.
 */
package org.rallavan.core.concepts;

public interface Persona {
	void setField(String field, String value);
}
