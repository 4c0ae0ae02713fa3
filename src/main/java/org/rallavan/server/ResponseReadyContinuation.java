package org.rallavan.server;

import java.io.IOException;

import org.rallavan.servlet.tda.NotReadyException;

/** A ResponseReadyContinuation provides the ability to continue with
 * the processing of a response and to report errors in the stream.
 *
 */
public interface ResponseReadyContinuation {

	boolean responseReady() throws IOException, NotReadyException;
	/**
	 * Receives failures raised while streaming the response, rather than having them thrown to the
	 * caller.
	 */
	void streamError(Throwable e);
}
