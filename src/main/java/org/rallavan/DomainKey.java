package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.interfaces.Secondary;

/**
 * The key set of a domain record: it has no key fields, so its entries are found by type
 * (secondaryByType).
 */
public class DomainKey implements Secondary {
	public static Object fieldNames(FLEvalContext cxt) {
		return null;
	}
}
