/*
 * Passes canWrite, write and notifyCanWrite straight to a Grizzly NIOOutputStream. When canWrite
 * is false, a caller registers a WriteHandler to go on writing later.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.WriteHandler;
import org.glassfish.grizzly.http.io.NIOOutputStream;

/**
 * The non-blocking byte output of a Grizzly response.
 */
public class GrizzlyNIOStream {
	private final NIOOutputStream stream;

	public GrizzlyNIOStream(NIOOutputStream stream) {
		this.stream = stream;
	}

	public boolean canWrite() {
		return stream.canWrite();
	}

	public void write(byte[] buf, int off, int len) throws IOException {
		stream.write(buf, off, len);
	}

	public void notifyCanWrite(WriteHandler handler) {
		stream.notifyCanWrite(handler);
	}
}
