/*
 * Pairs a value read from storage with its ExistingRecord, which a later update passes back for
 * the version check.
 */
package org.rallavan.tdastore.lowlevel;

public class RetrievedObject<T> {
	private final T object;
	private final ExistingRecord record;

	public RetrievedObject(T object, ExistingRecord record) {
		this.object = object;
		this.record = record;
	}

	public T object() {
		return object;
	}

	public ExistingRecord record() {
		return record;
	}
}
