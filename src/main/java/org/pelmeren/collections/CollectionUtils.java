/*
 * Drains the iterator into a new ArrayList, keeping the order the iterator yields.
 */
package org.pelmeren.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {
	public static <T> List<T> array(Iterator<T> it) {
		List<T> ret = new ArrayList<>();
		while (it.hasNext())
			ret.add(it.next());
		return ret;
	}
}
