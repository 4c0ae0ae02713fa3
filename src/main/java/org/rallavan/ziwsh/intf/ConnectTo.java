package org.rallavan.ziwsh.intf;

import java.net.URI;

/**
 * Where to connect a beachhead, and the token and secret to present there.
 */
public interface ConnectTo {
	URI getURI();
	String token();
	String secret();
}
