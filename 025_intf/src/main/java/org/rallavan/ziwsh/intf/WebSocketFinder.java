/*
 * Declares remember, keyed by EntryId, socket name and responder, and find, which yields an Entry
 * that dispatches JSON.
 */
package org.rallavan.ziwsh.intf;

import org.rallavan.servlet.tda.WSResponder;

public interface WebSocketFinder {
	public void remember(EvalContext ctxt, EntryId id, String wsName, WSResponder responder);
	public Entry find(EntryId id, WSResponder responder);
	
	interface Entry {
		public void dispatch(EvalContext ctxt, String json);
	}
}
