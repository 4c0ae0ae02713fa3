package org.rallavan.secondaries;

import java.util.Arrays;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.interfaces.Secondary;

public class PackageByNameVersion implements Secondary {
	/**
	 * The fields of the entity that make up the key, in key order.
	 */
	public static Object fieldNames(FLEvalContext cxt) {
		return Arrays.asList("packageName", "version");
	}
}
