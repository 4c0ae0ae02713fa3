/*
 * Builds URI-based ZiIds from a scheme, host and type, with a unique part given by the caller or
 * drawn from a counter kept per scheme and per type. Counters sit in a two-level map, scheme to
 * type to SequenceNo, filled on first use by getSeqNo. taken feeds names already in use back to
 * the matching counter through atleast.
 */
package org.rallavan.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.range.SequenceNo;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.sync.MR1WMap;

public class ZiIdURLFactory implements ZiIdFactory, Supplier<MR1WMap<SequenceNo>> {
	public static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ZiidRangeProvider provider;
	/**
	 * A port of -1 makes the URI constructor leave the port out.
	 */
	private final int port = -1;
	
	/**
	 * The outer map gets this factory as its Supplier, and get() gives each inner map
	 * newSequenceNo.
	 */
	private final MR1WMap<MR1WMap<SequenceNo>> sequences = new MR1WMap<MR1WMap<SequenceNo>>(this);
	private final Supplier<SequenceNo> newSequenceNo = new Supplier<SequenceNo>() {

		@Override
		public SequenceNo get() {
			return new SequenceNo(provider);
		}
	};
	
	public ZiIdURLFactory(@Param("ziidRangeProvider")ZiidRangeProvider provider) {
		this.provider = provider;
	}

	@Override
	public ZiId unique(String scheme, String host, String type) {
		String userinfo = null, query=null, version="1";
		String path = "/" + type;
		try {
			URI uri = new URI(scheme, userinfo, host, port, path, query, version);
			return new ZiIdURI(uri);
		} catch (URISyntaxException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public ZiId simple(String scheme, String host, String type, String unique) {
		String userinfo = null, query=null, version="1";
		String path = "/" + type + "/" + unique;
		try {
			URI uri = new URI(scheme, userinfo, host, port, path, query, version);
			return new ZiIdURI(uri);
		} catch (URISyntaxException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public void taken(String name) {
		URI uri = URI.create(name);
		String path = uri.getPath();
		String qual = "/memory";
		int idx;
		// Only names whose path contains /memory are counted; for /card/memory1a the type is card
		// and the hex count is 26, while a non-hex suffix makes parseInt throw
		// NumberFormatException.
		if ((idx = path.indexOf(qual)) != -1) {
			String scheme = uri.getScheme();
			String type = path.substring(1, idx);
			int cnt = Integer.parseInt(path.substring(idx+qual.length()), 16);

			SequenceNo sqno = getSeqNo(scheme, type);
			sqno.atleast(scheme, type, cnt);
		}
	}
	
	@Override
	public ZiId nextInSequence(String scheme, String host, String type) {
		// The counter's next value becomes the unique path segment.
		SequenceNo sqno = getSeqNo(scheme, type);
		return simple(scheme, host, type, sqno.next(scheme, type));
	}

	private SequenceNo getSeqNo(String scheme, String type) {
		MR1WMap<SequenceNo> scmap = sequences.get(scheme);
		if (scmap == null)
			scmap = sequences.create(scheme);
		SequenceNo sqno = scmap.get(type);
		if (sqno == null)
			sqno = scmap.create(type);
		return sqno;
	}

	@Override
	public MR1WMap<SequenceNo> get() {
		return new MR1WMap<SequenceNo>(newSequenceNo);
	}
}
