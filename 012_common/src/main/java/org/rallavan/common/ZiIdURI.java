package org.rallavan.common;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.rallavan.intf.ZiId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Wireable;

public class ZiIdURI implements ZiId, Wireable {
	private final URI uri;

	ZiIdURI(URI uri) {
		this.uri = uri;
	}
	
	@Override
	public void jsonFields(JsonGenerator gen) throws IOException {
		gen.writeStringField("uri", toString());
	}

	public static ZiIdURI fromString(String id) {
		return new ZiIdURI(URI.create(id));
	}
	
	public static ZiIdURI fromWire(EvalContext cx, Map<String, Object> args) {
		return new ZiIdURI(URI.create((String)args.get("uri")));
	}
	
	@Override
	public String unique() {
		// Only the path, e.g. "/type/unique", so ids differing only in scheme or host share this
		// value.
		return uri.getPath();
	}
	
	@Override
	public String toString() {
		try {
			// Rebuilds the URI with a null fragment, so a version fragment such as "#1" is dropped
			// from the printed form, and so from the wire form too.
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null).toString();
		} catch (URISyntaxException e) {
			return uri.toString();
		}
	}

	public URI uri() {
		return uri;
	}
}
