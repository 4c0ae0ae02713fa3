package org.rallavan.servlet.tda;

/**
 * Where a request parameter came from: the path, or the query string and posted form.
 */
public enum ParameterSource {
	PATH, QUERYPOST
}
