/*
 * Lists what a response offers: status, suspend and resume, content type and length, headers,
 * cookie clearing, redirect, and either the non-blocking character writer or the byte stream.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

/**
 * The parts of a Grizzly response that GrizzlyTDAResponder uses.
 */
public interface GrizzlyResponse {
	int getStatus();

	void setStatus(int stat);

	void suspend();

	void resume();

	void setContentType(String contentType);

	void setContentLengthLong(long length);

	void setHeader(String name, String value);

	void addHeader(String name, String value);

	void clearCookie(String named);

	void redirectTo(String location) throws IOException;

	GrizzlyNIOWriter getNIOWriter();

	GrizzlyNIOStream getNIOStream();
}
