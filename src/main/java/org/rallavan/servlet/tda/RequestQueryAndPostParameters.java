package org.rallavan.servlet.tda;

/**
 * Receives each query string and posted form value.
 */
public interface RequestQueryAndPostParameters {
	void stringValue(String name, String value, ParameterSource source);
}
