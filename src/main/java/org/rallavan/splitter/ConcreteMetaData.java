/*
 * Holds card metadata, named lengths and the processed zip file gathered while splitting. Callers
 * fill it through stream, add and setLength before readers call processedZip, forCard and
 * getLength.
 */
package org.rallavan.splitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

public class ConcreteMetaData implements SplitMetaData {

	/**
	 * TreeMap keeps keys sorted, so toString lists card names in order.
	 */
	private final Map<String, CardData> cards = new TreeMap<>();
	private final Map<String, Long> lengths = new TreeMap<>();
	private File processedZip;

	@Override
	public ZipInputStream processedZip() throws FileNotFoundException {
		// Each call opens a new stream, and stream must have run first to set the file.
		return new ZipInputStream(new FileInputStream(processedZip));
	}

	public void stream(File processedZip) {
		this.processedZip = processedZip;
	}
	@Override
	public CardData forCard(String card) {
		CardData ret = cards.get(card);
		if (ret == null)
			throw new NoMetaDataException(card);
		return ret;
	}

	public void add(CardType cardType, String key, Map<String, FieldType> cmd) {
		// A repeated key replaces the earlier entry.
		cards.put(key, new CardEntry(cardType, key, cmd));
	}

	@Override
	public long getLength(String name) {
		// Unboxing throws NullPointerException for a name never passed to setLength.
		return lengths.get(name);
	}

	public void setLength(String name, long length) {
		this.lengths.put(name, length);
	}

	public boolean has(String cardName) {
		return cards.containsKey(cardName);
	}

	@Override
	public String toString() {
		return cards.keySet().toString();
	}

}
