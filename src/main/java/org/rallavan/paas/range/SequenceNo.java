/*
 * Hands out ids as a prefix plus a hex counter, and asks the provider for a new range whenever the
 * current one is used up.
 */
package org.rallavan.paas.range;

import org.rallavan.tdastore.ZiidRangeConsumer;
import org.rallavan.tdastore.ZiidRangeProvider;

/**
 * The next id of one scheme and type, drawn from ranges that the provider hands out.
 */
public class SequenceNo implements ZiidRangeConsumer {
	private final ZiidRangeProvider provider;
	private String prefix;
	private int next, end;

	public SequenceNo(ZiidRangeProvider provider) {
		this.provider = provider;
	}

	public synchronized String next(String scheme, String type) {
		// On the first call next and end are both zero, so it asks for a range, and prefix and
		// next are then set by the call to range.
		if (next >= end)
			provider.range(scheme, type, next, this);
		// With prefix "p" and next 26, this returns "p1a" and moves next to 27.
		return prefix + Integer.toHexString(next++);
	}

	public synchronized void atleast(String scheme, String type, int cnt) {
		if (cnt >= next)
			next = cnt + 1;
	}

	@Override
	public void range(String prefix, int from, int count) {
		this.prefix = prefix;
		this.next = from;
		this.end = from + count;
	}
}
