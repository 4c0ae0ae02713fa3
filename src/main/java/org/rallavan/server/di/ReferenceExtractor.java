/*
 * Resolves an argument written as _name_ to another configured item: the constructor strips the
 * underscores, and follow chases values that are themselves _name_ strings. Files, collections,
 * maps and the explicit JSON null pass through as values, and an Instantiatable yields its built
 * instance through getInstance. assertValidity reports problems as text while extract throws.
 * compareTo orders by name, which lets Instantiator keep references in a sorted set.
 */
package org.rallavan.server.di;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class ReferenceExtractor implements Extractor, Comparable<ReferenceExtractor> {
	private final String actualName;

	public ReferenceExtractor(String ref) {
		if (!ref.startsWith("_") || !ref.endsWith("_"))
			throw new RuntimeException("requires a reference, not " + ref);
		actualName = ref.substring(1, ref.length()-1);
	}
	
	@Override
	public String assertValidity(Map<String, Object> items) {
		Object ret = items.get(actualName);
		if (ret == null)
			return "there is no definition for " + actualName;
		ret = follow(items, ret);
		// Validation accepts an Instantiatable without checking that it already has an instance;
		// extract asks for one through getInstance, which must succeed at that time.
		if (ret instanceof File || ret instanceof Collection || ret instanceof Map || ret instanceof Instantiatable)
			return null;
		else if (ret == JSONObject.EXPLICIT_NULL)
			return null;
		else
			return actualName + " is not a configured object";
	}

	@Override
	public Object extract(Map<String, Object> items) {
		Object ret = items.get(actualName);
		if (ret == null)
			throw new RuntimeException("there is no definition for " + actualName);
		ret = follow(items, ret);
		if (ret == JSONObject.EXPLICIT_NULL)
			return null;
		else if (ret instanceof File || ret instanceof Collection || ret instanceof Map)
			return ret;
		else if (ret instanceof Instantiatable)
			return ((Instantiatable)ret).getInstance();
		else
			throw new RuntimeException(actualName + " is not a configured object");
	}

	/**
	 * A value that is itself a reference is followed to the item it names, and so on; a chain
	 * longer than the items is a loop, and stops at a reference, which no caller accepts.
	 */
	public static Object follow(Map<String, Object> items, Object ret) {
		// Example: with items {a: "_b_", b: a File}, following "_b_" takes one step to the File
		// and stops because the value is no longer a String.
		for (int i=0;ret instanceof String && i<items.size();i++) {
			if (((String)ret).startsWith("_") && ((String)ret).endsWith("_"))
				ret = items.get(((String)ret).substring(1,((String)ret).length()-1));
			else
				break;
		}
		return ret;
	}

	public String actualName() {
		return actualName;
	}

	@Override
	public int compareTo(ReferenceExtractor o) {
		// Orders by referenced name only, so two references to the same item count as equal in a
		// sorted set.
		return actualName.compareTo(o.actualName);
	}

	@Override
	public String toString() {
		return "Ref[" + actualName + "]";
	}
}
