/*
 * Strips every whitespace character that the regex \s matches.
 */
package org.pelmeren.utils;

public class StringUtil {
	public static String removeAllWS(String s) {
		return s.replaceAll("\\s", "");
	}
}
