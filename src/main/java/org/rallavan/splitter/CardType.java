package org.rallavan.splitter;

/**
 * Named by the folder an entry is saved in, less its "s": cards/ and items/.
 */
public enum CardType {
	CARD, ITEM
}
