package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

/**
 * A way of signing in, bound to the identity it signs in as.
 */
public interface Credential {
	ZiId identity();
	void setIdentity(Identity identity);
}
