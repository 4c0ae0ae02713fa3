package org.rallavan.ziwsh.intf;

public interface WebSocketFinder {
	public interface Entry {
		public void dispatch(EvalContext ec, String eventData);
		public WSResponder responder();
	}
	
	/**
	 * A connection is remembered under its token with the id it was checked against, and found by them.
	 */
	public void remember(EvalContext ec, String token, EntryId id, String secret, WSResponder wsr);
	public Entry find(String token, EntryId id);
}
