package org.rallavan.splitter;

import java.io.FileNotFoundException;
import java.util.zip.ZipInputStream;

/**
 * What a split produced: the entries found for each card and item, and the length of each entry
 * written.
 */
public interface SplitMetaData {
	ZipInputStream processedZip() throws FileNotFoundException;

	CardData forCard(String card);

	long getLength(String name);
}
