package org.rallavan.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.WrappedException;

public class ZiIdURLFactory implements ZiIdFactory {
	private final String server;
	/**
	 * -1 tells the URI constructor to leave the port out.
	 */
	private final int port = -1;
	private final Map<String, Map<String, AtomicLong>> sequences = new ConcurrentSkipListMap<>();

	public ZiIdURLFactory(@Param("server") String server) {
		this.server = server;
	}
	
	@Override
	public ZiId simple(String scheme, String type, String unique) {
		String userinfo = null;
		String query = null;
		// Passed as the URI fragment argument, so every id ends in "#1".
		String version = "1";
		String path = "/" + type + "/" + unique;
		try {
			URI uri = new URI(scheme, userinfo, server, port, path, query, version);
			return new ZiIdURI(uri);
		} catch (URISyntaxException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public ZiId nextInSequence(String scheme, String type) {
		// Get the counter
		Map<String, AtomicLong> sequence = sequences.get(scheme);
		if (sequence == null) {
			// Rechecking under the lock keeps two racing threads from each storing a fresh map and
			// one losing its counters.
			synchronized (sequences) {
				sequence = sequences.get(scheme);
				if (sequence == null) {
					sequence = new ConcurrentSkipListMap<String, AtomicLong>();
					sequences.put(scheme, sequence);
				}
			}
		}
		
		AtomicLong counter = sequence.get(type);
		if (counter == null) {
			synchronized (sequence) {
				counter = sequence.get(type);
				if (counter == null) {
					// Starting at zero makes the first id "1"; the 26th becomes "1A".
					counter = new AtomicLong(0);
					sequence.put(type, counter);
				}
			}
		}
		long unique = counter.incrementAndGet();
		return simple(scheme, type, Long.toHexString(unique).toUpperCase());
	}

}
