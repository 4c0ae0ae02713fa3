/*
 * Queues strings while the Responder is backed up and sends them in order when it signals
 * readiness. The responder's done is held back until that queue is empty.
 */
package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.rallavan.server.ResponseReadyContinuation;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;

public class ContinuationWriter implements ResponseReadyContinuation {
	private final Responder resp;
	private final List<String> pending = new ArrayList<>();
	/**
	 * False while the responder has refused more output; write then queues instead of calling it.
	 */
	private boolean ready = true;
	private boolean done;

	public ContinuationWriter(Responder resp) {
		this.resp = resp;
	}

	public synchronized void write(String s) throws IOException, NotReadyException {
		if (!ready) {
			pending.add(s);
		} else {
			ready = resp.write(s, this);
		}
	}

	public synchronized void done() {
		done = true;
		if (ready)
			resp.done();
	}

	@Override
	public synchronized boolean responseReady() throws IOException, NotReadyException {
		while (pending.size() > 0) {
			String s = pending.remove(0);
			if (!resp.write(s, this)) {
				// Leaves ready false, so later writes keep queuing behind the rest and done stays
				// deferred.
				return false;
			}
		}
		ready = true;
		if (done) {
			resp.done();
		}
		return true;
	}

	@Override
	public void streamError(Throwable err) {
		resp.done();
	}

}
