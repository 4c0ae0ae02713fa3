package org.rallavan.tdastore.lowlevel;

/**
 * The version of a key as it was read; an update given it fails if the key changed since.
 */
public class ExistingRecord {
	public final long version;

	public ExistingRecord(long version) {
		this.version = version;
	}
}
