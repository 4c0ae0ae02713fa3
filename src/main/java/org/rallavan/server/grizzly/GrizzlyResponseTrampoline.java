/*
 * Implements GrizzlyResponse over one Grizzly Response by forwarding each call. Only clearCookie
 * builds something of its own, and the writer and stream getters put the response's outputs in a
 * new wrapper on each call.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.Response;

/**
 * Passes each GrizzlyResponse call on to the Grizzly Response.
 */
public class GrizzlyResponseTrampoline implements GrizzlyResponse {
	private final Response response;

	public GrizzlyResponseTrampoline(Response response) {
		this.response = response;
	}

	@Override
	public int getStatus() {
		return response.getStatus();
	}

	@Override
	public void setStatus(int stat) {
		response.setStatus(stat);
	}

	@Override
	public void suspend() {
		// Keeps the response open after the service method returns, until resume is called.
		response.suspend();
	}

	@Override
	public void resume() {
		response.resume();
	}

	@Override
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	@Override
	public void setContentLengthLong(long length) {
		response.setContentLengthLong(length);
	}

	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}

	@Override
	public void clearCookie(String named) {
		// An expired cookie on "/", the path the session cookies are set on
		Cookie c = new Cookie(named, "");
		c.setPath("/");
		// A max age of zero tells the browser to delete the cookie at once. The name and path must
		// match the cookie that was set, or the browser keeps the old one.
		c.setMaxAge(0);
		response.addCookie(c);
	}

	@Override
	public void redirectTo(String location) throws IOException {
		response.sendRedirect(location);
	}

	@Override
	public GrizzlyNIOWriter getNIOWriter() {
		return new GrizzlyNIOWriter(response.getNIOWriter());
	}

	@Override
	public GrizzlyNIOStream getNIOStream() {
		return new GrizzlyNIOStream(response.getNIOOutputStream());
	}
}
