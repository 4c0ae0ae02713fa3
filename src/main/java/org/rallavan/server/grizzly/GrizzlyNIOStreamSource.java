package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.ReadHandler;
import org.glassfish.grizzly.http.io.NIOInputStream;

/**
 * A GrizzlyNIOSource over the request's non-blocking input stream.
 */
public class GrizzlyNIOStreamSource implements GrizzlyNIOSource {
	private final NIOInputStream stream;
	private boolean waiting;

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

	/**
	 * Grizzly holds one handler at a time and lets it go once it has called it, so a reader asks
	 * again after each call; asking while a handler is waiting changes nothing.
	 */
	@Override
	public void notifyAvailable(ReadHandler handler) {
		synchronized (this) {
			if (waiting)
				return;
			waiting = true;
		}
		stream.notifyAvailable(new ReadHandler() {
			@Override
			public void onDataAvailable() throws Exception {
				called();
				handler.onDataAvailable();
			}

			@Override
			public void onAllDataRead() throws Exception {
				called();
				handler.onAllDataRead();
			}

			@Override
			public void onError(Throwable t) {
				called();
				handler.onError(t);
			}
		});
	}

	private synchronized void called() {
		waiting = false;
	}
}
