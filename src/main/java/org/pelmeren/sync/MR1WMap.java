package org.pelmeren.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A map for many readers and one writer at a time: get does not lock, create makes the entry
 * from the supplier unless another thread made it first.
 */
public class MR1WMap<T> {
	private final Map<String, T> map = new ConcurrentHashMap<>();
	private final Supplier<T> supplier;

	public MR1WMap(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	public T get(String key) {
		return map.get(key);
	}

	public synchronized T create(String key) {
		return map.computeIfAbsent(key, k -> supplier.get());
	}
}
