/*
 * Reads a key from a TDAStorage with no unit of work: the found object, or null when it is not
 * found.
 */
package org.rallavan.storage.memory;

import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;

// what the storage holds under a key, or null
public class Stored {
	public static Object get(TDAStorage storage, String key) {
		// The handler writes its result here, and the slot is read as soon as retrieve returns, so
		// a callback that comes later would go unseen.
		Object[] ret = new Object[1];
		storage.retrieve(null, key, new TDARetrieveHandler() {
			public void notfound() {
			}

			public <T> void found(RetrievedObject<T> retrieved) {
				ret[0] = retrieved.object();
			}

			public void error(Throwable ex) {
				throw new RuntimeException(ex);
			}
		});
		return ret[0];
	}
}
