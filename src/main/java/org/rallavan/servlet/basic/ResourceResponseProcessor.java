/*
 * Serves a classpath resource chosen by the name parameter. process resolves it relative to this
 * class and sets the content length from the connection. It then pumps bytes through responseReady
 * until the responder pushes back or the stream ends.
 */
package org.rallavan.servlet.basic;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.rallavan.server.ResponseReadyContinuation;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.pelmeren.exceptions.NotImplementedException;

/**
 * Streams a classpath resource in chunks of up to 1000 bytes, following the same back-pressure
 * pattern as FileResponseProcessor.
 */
public class ResourceResponseProcessor implements RequestProcessor, RequestPathParameters, ResponseReadyContinuation {
	private String fromResource;
	private InputStream reader;
	private final byte[] buf = new byte[1000];
	private Responder responder;

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the parameter called name is kept; a repeat overwrites the earlier value.
		if (name.equals("name"))
			fromResource = value;
	}

	@Override
	public void process(Responder r) throws IOException {
		// A name without a leading slash resolves against this class's package; a name with one
		// resolves from the classpath root.
		URL resource = this.getClass().getResource(fromResource);
		if (resource == null)
			throw new RuntimeException("There is no resource " + fromResource);
		URLConnection conn = resource.openConnection();
		// getContentLength returns -1 when the length is unknown, and that value is passed on
		// unchanged.
		r.setContentLength(conn.getContentLength());
		// The responder must be stored before the first pump, since responseReady writes through
		// it.
		this.responder = r;
		reader = conn.getInputStream();
		this.responseReady();
	}
	
	@Override
	public void streamError(Throwable err) {
		try {
			reader.close();
		} catch (IOException ex) {
		}
		responder.handleError(err);
	}

	@Override
	public boolean responseReady() throws IOException {
		boolean bp = true;
		try {
			int rc;
			while (bp && (rc = reader.read(buf)) >= 0) {
				bp = responder.write(buf, 0, rc, this);
			}
		} catch (NotReadyException ex) {
			throw new IOException(ex);
		}
		// Closes only when the stream has ended; after push-back the stream stays open for the
		// next callback.
		if (bp)
			reader.close();
		return bp;
	}

	@Override
	public void hasSegment(String segment) {
		throw new NotImplementedException();
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException();
	}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException();
	}
}
