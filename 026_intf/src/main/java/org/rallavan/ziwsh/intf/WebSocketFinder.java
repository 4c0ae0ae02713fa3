package org.rallavan.ziwsh.intf;

public interface WebSocketFinder {
	public interface Entry {
		public void dispatch(EvalContext ec, String eventData);
	}
	
	/**
	 * Both remember and find take an id and a responder.
	 */
	public void remember(EvalContext ec, EntryId id, String entrypoint, WSResponder wsr);
	public Entry find(EntryId id, WSResponder wsr);
}
