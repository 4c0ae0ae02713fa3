/*
 * Unchecked exception whose message names the card lacking metadata.
 */
package org.rallavan.splitter;

@SuppressWarnings("serial")
public class NoMetaDataException extends RuntimeException {
	public NoMetaDataException(String card) {
		super("there is no metadata for " + card);
	}
}
