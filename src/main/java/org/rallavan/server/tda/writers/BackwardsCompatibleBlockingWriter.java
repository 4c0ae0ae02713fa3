/*
 * Turns a Responder that may push back into a blocking java.io.Writer. Each write passes its chars
 * to the responder. If the responder reports it cannot take more now, the calling thread waits on
 * a shared lock until responseReady or streamError wakes it. A stream error is stored and rethrown
 * from the waiting write as an IOException.
 */
package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.io.Writer;

import org.rallavan.server.ResponseReadyContinuation;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;

public class BackwardsCompatibleBlockingWriter extends Writer implements ResponseReadyContinuation {
	private final Responder r;
	private final Object blocker = new Object();
	/**
	 * Set by streamError and never cleared, so every write that finishes after an error throws.
	 */
	private Throwable exc;

	public BackwardsCompatibleBlockingWriter(Responder r) {
		this.r = r;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		synchronized (blocker) {
			try {
				if (!r.write(cbuf, off, len, this)) {
					blocker.wait();
				}
				if (exc != null)
					throw new IOException(exc);
			} catch (NotReadyException | InterruptedException ex) {
				throw new IOException(ex);
			}
		}
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public boolean responseReady() throws IOException, NotReadyException {
		synchronized (blocker) {
			blocker.notifyAll();
		}
		return true;
	}

	@Override
	public void streamError(Throwable err) {
		synchronized (blocker) {
			exc = err;
			blocker.notifyAll();
		}
	}

}
