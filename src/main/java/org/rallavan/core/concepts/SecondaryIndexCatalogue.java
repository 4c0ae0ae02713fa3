package org.rallavan.core.concepts;

import java.util.List;

import org.rallavan.intf.ZiId;

/** A SecondaryIndexCatalogue entry represents an attribute that is used as a secondary index.
 * 
 */
public interface SecondaryIndexCatalogue {
	/**
	 * Identifies the catalogue entry by ZiId.
	 */
	public ZiId ziid();

	/**
	 * Names of the fields the secondary index is built from.
	 */
	public List<String> fields();
}
