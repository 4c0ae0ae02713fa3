package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

/** A SecondaryKeyCatalogue entry represents an attribute that is used as a secondary key.
 * 
 */
public interface SecondaryKeyCatalogue {
	/**
	 * Exposes only a ZiId; unlike SecondaryIndexCatalogue, it has no field list.
	 */
	public ZiId ziid();
}
