package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.ReadHandler;

/**
 * The request body as it arrives.
 */
public interface GrizzlyNIOSource {
	boolean hasRemaining();

	int read(byte[] bs, int off, int len) throws IOException;

	void notifyAvailable(ReadHandler handler);
}
