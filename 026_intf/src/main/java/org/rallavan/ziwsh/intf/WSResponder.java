package org.rallavan.ziwsh.intf;

import java.net.URI;

/**
 * A JsonSender for one connection that can also name and close it.
 */
public interface WSResponder extends JsonSender {
	public URI connectionName();
	public void close(String reason);
}
