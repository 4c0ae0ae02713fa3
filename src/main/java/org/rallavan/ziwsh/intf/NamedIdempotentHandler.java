package org.rallavan.ziwsh.intf;

/**
 * Wraps the handler a call supplied together with the id it was sent under.
 */
public interface NamedIdempotentHandler extends IdempotentHandler {
	IdempotentHandler handler();
	String ihid();
	NamedIdempotentHandler bindIhid(String ihid);
}
