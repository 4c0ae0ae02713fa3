/*
 * Identity contract exposing its ZiId, root persona and personal arena, and accepting credentials.
 */
package org.rallavan.core.concepts;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.intf.ZiId;

public interface Identity {
	ZiId ziid();
	void addCredential(FLEvalContext cx, Credential cred);
	ZiId getRootPersona();
	ZiId getPersonalArena();
}
