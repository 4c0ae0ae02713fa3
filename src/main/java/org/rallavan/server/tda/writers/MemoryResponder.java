/*
 * Builds a response in memory. Status, headers and written text sit in public fields for callers
 * to read back. Header-phase setters work only before the first text write and before done. Text
 * writes always succeed at once, so callers never wait. Cookie, content type, length, redirect,
 * byte writes and error handling throw NotImplementedException.
 */
package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.rallavan.server.CookieSetter;
import org.rallavan.server.ResponseReadyContinuation;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.pelmeren.exceptions.NotImplementedException;

public class MemoryResponder implements Responder {
	/**
	 * Stays 200 when setStatus is never called.
	 */
	public int status = 200;
	/**
	 * The TreeMap keeps header names sorted; a repeated name keeps the last value.
	 */
	public Map<String,String> headers = new TreeMap<>();
	/**
	 * Null until the first text write; once it is non-null, the header phase has ended.
	 */
	public StringWriter writer;
	public boolean done;

	public MemoryResponder() {
	}

	@Override
	public void setTimeout(int time, TimeUnit unit) {
	}
	
	@Override
	public void setTimeout(String message, int time, TimeUnit unit) {
	}

	@Override
	public void setStatus(int stat) {
		// Status may change only before done and before any text write.
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		this.status = stat;
	}

	@Override
	public void setHeader(String name, String value) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		headers.put(name, value);
	}

	@Override
	public CookieSetter setCookie(String name, String value) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	@Override
	public void clearCookie(String named) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	@Override
	public void setContentType(String contentType) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	@Override
	public void setContentLength(long length) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	@Override
	public void redirectTo(String location) throws IOException {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	/**
	 * Always true, since writes go to a growable in-memory buffer.
	 */
	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer == null)
			writer = new StringWriter();
		writer.write(string);
		return true;
	}

	@Override
	public boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer == null)
			writer = new StringWriter();
		writer.write(cbuf, offset, cnt);
		return true;
	}

	@Override
	public boolean write(byte[] buf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// Byte output is refused after any text write, and otherwise throws
		// NotImplementedException.
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Cannot write both strings and binary content");
		throw new NotImplementedException();
	}

	@Override
	public void done() {
		this.done = true;
	}
	
	/**
	 * Errors are not recorded; any call throws.
	 */
	@Override
	public void handleError(Throwable err) {
		throw new NotImplementedException();
	}
}
