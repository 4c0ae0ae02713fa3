package org.rallavan.splitter;

import java.util.Map;

public interface CardData {
	CardType type();

	String name();

	/**
	 * Each field name declared in the card, with the kind of field it is.
	 */
	Map<String, FieldType> fields();
}
