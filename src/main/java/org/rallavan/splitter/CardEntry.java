/*
 * Holds a card's type, name and field kinds exactly as given, and returns each unchanged from the
 * CardData accessors.
 */
package org.rallavan.splitter;

import java.util.Map;

public class CardEntry implements CardData {
	private final CardType type;
	private final String name;
	private final Map<String, FieldType> fields;

	public CardEntry(CardType type, String name, Map<String, FieldType> fields) {
		this.type = type;
		this.name = name;
		// The map is stored by reference, so later changes to the caller's map show through
		// fields().
		this.fields = fields;
	}

	@Override
	public CardType type() {
		return type;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Map<String, FieldType> fields() {
		return fields;
	}
}
