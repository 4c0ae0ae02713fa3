package org.rallavan.servlet.tda;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.rallavan.server.CookieSetter;
import org.rallavan.server.ResponseReadyContinuation;

/**
 * The reply to one request. A write returns false when the output is not ready; the
 * continuation is then called when it is.
 */
public interface Responder {
	void setTimeout(int time, TimeUnit unit);

	void setTimeout(String message, int time, TimeUnit unit);

	void setStatus(int stat);

	void setHeader(String name, String value);

	CookieSetter setCookie(String name, String value);

	void clearCookie(String named);

	void setContentType(String contentType);

	void setContentLength(long length);

	void redirectTo(String location) throws IOException;

	boolean canWrite();

	boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException;

	boolean write(char[] cbuf, int off, int len, ResponseReadyContinuation rr) throws IOException, NotReadyException;

	boolean write(byte[] buf, int off, int len, ResponseReadyContinuation rr) throws IOException, NotReadyException;

	void done();

	void handleError(Throwable err);
}
