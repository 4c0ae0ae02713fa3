/*
 * Contract for an identity that exposes its ZiId, accepts credentials, and returns its root
 * persona as a ZiId.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Identity {
	ZiId ziid();
	void addCredential(Credential credential);
	ZiId getRootPersona();
}
