package org.rallavan.tdastore;

public interface ZiidRangeProvider {
	/**
	 * Hands the consumer a range of unused ids of the scheme and type, none lower than from.
	 */
	void range(String scheme, String type, int from, ZiidRangeConsumer consumer);
}
