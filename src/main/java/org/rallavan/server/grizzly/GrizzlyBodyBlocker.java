package org.rallavan.server.grizzly;

/**
 * Keeps the response open while the request body is read.
 */
public interface GrizzlyBodyBlocker {
	void blockForBody();

	void bodyRead();
}
