package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.ReadHandler;
import org.glassfish.grizzly.http.io.NIOInputStream;

/**
 * A GrizzlyNIOSource over the request's non-blocking input stream.
 */
public class GrizzlyNIOStreamSource implements GrizzlyNIOSource {
	private final NIOInputStream stream;

	public GrizzlyNIOStreamSource(NIOInputStream stream) {
		this.stream = stream;
	}

	@Override
	public boolean hasRemaining() {
		return stream.readyData() > 0;
	}

	@Override
	public int read(byte[] bs, int off, int len) throws IOException {
		return stream.read(bs, off, len);
	}

	@Override
	public void notifyAvailable(ReadHandler handler) {
		stream.notifyAvailable(handler);
	}
}
