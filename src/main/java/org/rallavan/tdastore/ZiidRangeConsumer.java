package org.rallavan.tdastore;

public interface ZiidRangeConsumer {
	/**
	 * The ids prefix+from to prefix+(from+count-1), counted in hex, are now this consumer's.
	 */
	void range(String prefix, int from, int count);
}
