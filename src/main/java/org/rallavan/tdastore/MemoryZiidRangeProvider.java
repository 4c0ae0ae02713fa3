package org.rallavan.tdastore;

import java.util.HashMap;
import java.util.Map;

/**
 * Ranges kept in memory for this process: the ids are named "memory" and a hex count.
 */
public class MemoryZiidRangeProvider implements ZiidRangeProvider {
	private static final int BATCH = 100;
	private final Map<String, Integer> highWater = new HashMap<>();

	@Override
	public void range(String scheme, String type, int from, ZiidRangeConsumer consumer) {
		int start;
		synchronized (highWater) {
			start = Math.max(from, highWater.getOrDefault(scheme + ":" + type, 0));
			highWater.put(scheme + ":" + type, start + BATCH);
		}
		consumer.range("memory", start, BATCH);
	}
}
