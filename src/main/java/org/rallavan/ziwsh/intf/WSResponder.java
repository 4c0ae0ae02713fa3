package org.rallavan.ziwsh.intf;

import java.net.URI;

import org.pelmeren.exceptions.NotImplementedException;

/**
 * A JsonSender for one connection that can also name and close it.
 */
public interface WSResponder extends JsonSender {
	/**
	 * Marks this connection as one whose handlers are sent in dessicated form, under the given token.
	 * A responder that cannot be found again by token does not support it.
	 */
	public default void setDessication(String token) {
		throw new NotImplementedException();
	}
	/**
	 * The name a dessicated handler records to find this connection again.
	 */
	public default String dessicated() {
		throw new NotImplementedException();
	}

	public URI connectionName();
	public void close(String reason);
}
