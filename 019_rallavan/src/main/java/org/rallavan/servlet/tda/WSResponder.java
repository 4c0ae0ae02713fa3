/*
 * Adds a connection URI and a close call to the JSON-sending contract it extends.
 */
package org.rallavan.servlet.tda;

import java.net.URI;

@SuppressWarnings("restriction")
public interface WSResponder extends JsonSender {
	
	public URI connectionName();

	void close();
}
