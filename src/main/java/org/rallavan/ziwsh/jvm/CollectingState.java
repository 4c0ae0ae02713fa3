package org.rallavan.ziwsh.jvm;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.rallavan.ziwsh.intf.CollectionState;

/**
 * The collections met in one traversal. Objects are keyed by identity and map to their names (or,
 * copied locally, to their copies); names (strings, compared by value) map to the objects rebuilt
 * under them. Names run c1, c2 ...
 */
public class CollectingState implements CollectionState {
	private final Map<Object, Object> objects = new IdentityHashMap<>();
	private final Map<Object, Object> names = new HashMap<>();
	private int next = 1;

	private Map<Object, Object> mapFor(Object k) {
		return k instanceof String ? names : objects;
	}

	@Override
	public boolean has(Object o) {
		return mapFor(o).containsKey(o);
	}

	@Override
	public void circle(Object key, Object val) {
		mapFor(key).put(key, val);
	}

	@Override
	public Object get(Object key) {
		return mapFor(key).get(key);
	}

	@Override
	public Object nextName() {
		return "c" + (next++);
	}
}
