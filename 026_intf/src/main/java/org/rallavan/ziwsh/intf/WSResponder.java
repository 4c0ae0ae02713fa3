package org.rallavan.ziwsh.intf;

import java.net.URI;

/**
 * A JsonSender for one connection that can also name and close it.
 */
public interface WSResponder extends JsonSender {
	/**
	 * Marks this connection as one whose handlers are sent in dessicated form, under the given token.
	 */
	public void setDessication(String token);
	/**
	 * The name a dessicated handler records to find this connection again.
	 */
	public String dessicated();

	public URI connectionName();
	public void close(String reason);
}
