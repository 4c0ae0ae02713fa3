/*
 * Passes canWrite, write and notifyCanWrite straight to a Grizzly NIOWriter, the character
 * counterpart of GrizzlyNIOStream. When canWrite is false, a caller registers a WriteHandler to go
 * on writing later.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.WriteHandler;
import org.glassfish.grizzly.http.io.NIOWriter;

/**
 * The non-blocking character output of a Grizzly response.
 */
public class GrizzlyNIOWriter {
	private final NIOWriter writer;

	public GrizzlyNIOWriter(NIOWriter writer) {
		this.writer = writer;
	}

	public boolean canWrite() {
		return writer.canWrite();
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		writer.write(cbuf, off, len);
	}

	public void notifyCanWrite(WriteHandler handler) {
		writer.notifyCanWrite(handler);
	}
}
