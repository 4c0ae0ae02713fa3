package org.rallavan.tdastore;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of work's trait: the storage records here how to end each subscription made in the unit,
 * so that the subscriptions made through one WebSocket stop when it closes.
 */
public class Subscriptions {
	private final List<Runnable> ends = new ArrayList<>();

	public synchronized void made(Runnable end) {
		ends.add(end);
	}

	public void endAll() {
		List<Runnable> all;
		synchronized (this) {
			all = new ArrayList<>(ends);
			ends.clear();
		}
		for (Runnable end : all)
			end.run();
	}
}
