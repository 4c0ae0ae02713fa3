package org.rallavan.common;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.intf.ZiId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Wireable;
import org.pelmeren.exceptions.WrappedException;

public class ZiIdURI implements ZiId, Wireable {
	public static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final URI uri;

	ZiIdURI(URI uri) {
		this.uri = uri;
	}

	public Map<String, Object> fields() throws IOException {
		Map<String, Object> ret = new TreeMap<String, Object>();
		ret.put("uri", toString());
		return ret;
	}

	@Override
	public void jsonFields(JsonGenerator gen) throws IOException {
		gen.writeStringField("uri", toString());
	}

	public static ZiIdURI fromString(String id) {
		logger.debug("creating id from "+ id);
		return new ZiIdURI(URI.create(id));
	}

	public static ZiIdURI fromWire(EvalContext cx, Map<String, Object> args) {
		// Reads back the "uri" key written by fields().
		return new ZiIdURI(URI.create((String) args.get("uri")));
	}

	public String unique() {
		// Only the path is used, so ids differing in scheme, host or query compare equal here.
		return uri.getPath();
	}

	// Replaces the first path segment with the given type, keeping the rest of the path
	public ZiIdURI makeType(String type) {
		try {
			String path = uri.getPath();
			String newpath = "/"+type;
			// Paths of two characters or fewer get only "/type". Otherwise the text from the
			// second slash on is kept, so "/a/b/c" with type "t" becomes "/t/b/c", and "/abc"
			// becomes "/t".
			if (path != null && path.length() > 2) {
				int idx = path.indexOf('/', 1);
				if (idx != -1)
					newpath = newpath + path.substring(idx);
			}
			// The fragment is passed as null, so it is dropped from the new id.
			return new ZiIdURI(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), newpath, uri.getQuery(), null));
		} catch (URISyntaxException e) {
			throw WrappedException.wrap(e);
		}
	}

	// The same id under another scheme
	public ZiIdURI makeScheme(String scheme) {
		try {
			return new ZiIdURI(new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null));
		} catch (URISyntaxException e) {
			throw WrappedException.wrap(e);
		}
	}

	public ZiIdURI append(String segment) {
		try {
			// The segment is encoded once, as GetSecondaryKey encodes a key field ("a/b c" gives
			// "a%2Fb+c"), and joins the raw path, so the escapes already there are kept.
			String newpath = uri.getRawPath() + "/" + URLEncoder.encode(segment, "UTF-8");
			String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
			return new ZiIdURI(new URI(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null) + newpath + query));
		} catch (URISyntaxException | UnsupportedEncodingException e) {
			throw WrappedException.wrap(e);
		}
	}
	
	@Override
	public String toString() {
		try {
			// Rebuilds the URI from its raw text without its fragment, so an escaped "/" stays
			// escaped; on failure the original text is returned unchanged.
			return new URI(uri.toString().replaceFirst("#.*", "")).toString();
		} catch (URISyntaxException e) {
			return uri.toString();
		}
	}

	public URI uri() {
		return uri;
	}
}
