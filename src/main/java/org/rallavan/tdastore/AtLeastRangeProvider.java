/*
 * Declares one operation that hands its results to a caller-supplied consumer rather than
 * returning them.
 */
package org.rallavan.tdastore;

public interface AtLeastRangeProvider {
	void atLeast(ZiidRangeConsumer consumer, String kind, String fromZiid, int n);
}
