package org.rallavan.tdastore;

import java.util.Date;

/**
 * Options applied to a stored key; expireAt is null when the key does not expire.
 */
public class StorageOptions {
	public final Date expireAt;

	public StorageOptions(Date expireAt) {
		this.expireAt = expireAt;
	}
}
