package org.rallavan.server.grizzly;

import org.glassfish.grizzly.ReadHandler;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;

/**
 * Hands the body to a BodyChunkHandler chunk by chunk as it arrives, until contentLength bytes
 * or the end of the body, then calls bodyDone() and lets the response go. While paused it is
 * not told of more data; resume() may come from any thread.
 */
public class GrizzlyAsyncBodyReader implements ReadHandler, BodyFlowControl {
	private final GrizzlyNIOSource body;
	private final long contentLength;
	private final GrizzlyBodyBlocker blocker;
	private final BodyChunkHandler bch;
	private final byte[] bs = new byte[8192];
	private long read;
	private boolean paused;
	private boolean allRead;
	public boolean doneDone;

	public GrizzlyAsyncBodyReader(GrizzlyNIOSource body, long contentLength, GrizzlyBodyBlocker blocker, BodyChunkHandler bch) {
		this.body = body;
		this.contentLength = contentLength;
		this.blocker = blocker;
		this.bch = bch;
	}

	@Override
	public synchronized void onDataAvailable() throws Exception {
		while (!paused && !doneDone && read < contentLength && body.hasRemaining()) {
			int n = body.read(bs, 0, (int) Math.min(bs.length, contentLength - read));
			if (n < 0)
				break;
			read += n;
			bch.chunk(bs, 0, n, this);
		}
		if (paused || doneDone)
			return;
		if (allRead || read >= contentLength) {
			doneDone = true;
			bch.bodyDone();
			blocker.bodyRead();
		} else
			body.notifyAvailable(this);
	}

	@Override
	public synchronized void onAllDataRead() throws Exception {
		allRead = true;
		onDataAvailable();
	}

	@Override
	public void onError(Throwable t) {
		GrizzlyTDAHandler.logger.error("error reading body", t);
		blocker.bodyRead();
	}

	@Override
	public synchronized void pause() {
		paused = true;
	}

	@Override
	public synchronized void resume() throws Exception {
		paused = false;
		onDataAvailable();
	}
}
