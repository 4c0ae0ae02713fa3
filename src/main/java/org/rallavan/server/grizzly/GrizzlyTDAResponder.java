/*
 * Implements Responder over a GrizzlyResponse, with non-blocking writes, buffered cookies and
 * optional timeouts. Cookies set before output starts are held in a map and emitted as Set-Cookie
 * headers when the first write, a redirect, done() or an error concludes the headers. setTimeout()
 * suspends the response and schedules a TimeOutResponse, which sends 500 and sets cancelled unless
 * done() or redirectTo() cancels it first. After that, status changes, byte writes, redirects,
 * done() and error handling do nothing. A write returns true when written at once and false when
 * queued on a Grizzly write callback; further writes then throw NotReadyException until the
 * callback runs.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.WriteHandler;
import org.glassfish.grizzly.http.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CookieSetter;
import org.rallavan.server.ResponseReadyContinuation;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;

public class GrizzlyTDAResponder implements Responder, GrizzlyBodyBlocker {
	private final Logger logger = LoggerFactory.getLogger("Grizzly");
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it only formats
	 * the timeout log line.
	 */
	private final static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS"));
	 
	private final ScheduledExecutorService ses;
	private final GrizzlyResponse r;
	/**
	 * Obtained on the first char write; a non-null writer or stream means headers have been
	 * concluded.
	 */
	private GrizzlyNIOWriter writer;
	private GrizzlyNIOStream stream;
	/**
	 * False while a queued write waits for its callback.
	 */
	private boolean isReady = true;
	/**
	 * Future of the scheduled timeout. When non-null it also stops blockForBody() and bodyRead()
	 * from suspending or resuming.
	 */
	private ScheduledFuture<?> suspended;
	/**
	 * Keyed by name, so setting the same cookie twice keeps only the later value.
	 */
	private final Map<String, Cookie> cookies = new TreeMap<String, Cookie>();
	/**
	 * Set only by TimeOutResponse once it has sent the 500.
	 */
	private boolean cancelled = false;

	public GrizzlyTDAResponder(ScheduledExecutorService ses, GrizzlyResponse r) {
		this.ses = ses;
		this.r = r;
	}
	
	public int status() {
		return r.getStatus();
	}

	@Override
	public void setStatus(int stat) {
		// Both the flag and a cancelled timeout future count as finished, so a response is not
		// altered after a timeout or after done().
		if (cancelled || (suspended != null && suspended.isCancelled()))
		{
			logger.warn("Not setting status on response because already cancelled");
			return;
		}
		r.setStatus(stat);
	}

	public void setTimeout(int time, TimeUnit unit) {
		// Suspending keeps the response open after service() returns, until done(), redirectTo()
		// or the timeout resumes it.
		r.suspend();
		suspended = ses.schedule(new TimeOutResponse(null), time, unit);
	}

	public void setTimeout(String message, int time, TimeUnit unit) {
		r.suspend();
		suspended = ses.schedule(new TimeOutResponse(message), time, unit);
	}

	public class TimeOutResponse implements Runnable {
		private final String message;
		private final Date asked = new Date();

		public TimeOutResponse(String message) {
			this.message = message;
		}
		
		@Override
		public void run() {
			logger.warn("TimeOutResponse is firing since " + sdf.get().format(asked) + (message != null ? " " + message : ""));
			// Locks the outer responder, as the synchronized done() and redirectTo() do, so a
			// timeout and a normal finish cannot interleave; the check sees a cancellation made
			// just before.
			synchronized (GrizzlyTDAResponder.this) {
				if (suspended.isCancelled()) {
					logger.warn("TimeOutResponse cancelled while firing");
					return;
				}
				r.setStatus(500);
				r.resume();
				logger.warn("Sent 500 and cancelled request");
				cancelled  = true;
			}
		}
		
	}

	@Override
	public void setContentType(String contentType) {
		r.setContentType(contentType);
	}

	@Override
	public void setContentLength(long length) {
		r.setContentLengthLong(length);
	}

	public void setHeader(String name, String value) {
		r.setHeader(name, value);
	}

	public CookieSetter setCookie(String name, String value) {
		// Cookies are only sent when headers are concluded on the first write, so later ones would
		// be lost.
		if (writer != null || stream != null)
			throw new RuntimeException("Cannot set cookies after writing starts");
		Cookie c = new Cookie(name, value);
		logger.info("Setting cookie " + name);
		cookies.put(name, c);
		return new GrizzlyCookieSetter(c);
	}

	public void clearCookie(String named) {
		r.clearCookie(named);
	}

	/**
	 * Headers are concluded only if no char writer exists, so buffered cookies go out with the
	 * redirect. The pending timeout is cancelled and the suspended response resumed.
	 */
	public synchronized void redirectTo(String location) throws IOException {
		if (cancelled)
			return;
		if (writer == null)
			concludeHeaders();
		r.redirectTo(location);
		if (suspended != null) {
			logger.info("cancelling timeout in GrizzlyResponse.redirectTo()");
			suspended.cancel(false);
			r.resume();
		}
	}

	/**
	 * Clearing the map after emitting means repeated calls add each cookie only once.
	 */
	private void concludeHeaders() {
		for (Cookie c : cookies.values())
			r.addHeader("Set-Cookie", c.asServerCookieString());
		cookies.clear();
	}

	@Override
	public boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		final char[] array = string.toCharArray();
		return write(array, 0, array.length, rr);
	}

	public boolean canWrite() {
		return isReady;
	}

	@Override
	public boolean write(final char[] cbuf, final int off, final int len, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// The first char write concludes headers before opening the writer, as later cookies could
		// no longer be sent.
		if (writer == null) {
			concludeHeaders();
			writer = r.getNIOWriter();
		}
		if (!isReady)
			throw new NotReadyException();
		if (writer.canWrite()) {
			writer.write(cbuf, off, len);
			return true;
		}
		// The buffer is written later from the callback, so the caller must not change cbuf until
		// responseReady(). Grizzly may call back at once, in this thread, so isReady is cleared first.
		isReady = false;
		writer.notifyCanWrite(new WriteHandler() {

			@Override
			public void onWritePossible() throws Exception {
				writer.write(cbuf, off, len);
				isReady = true;
				if (rr != null)
					rr.responseReady();
			}
			
			@Override
			public void onError(Throwable err) {
				if (rr != null)
					rr.streamError(err);
			}
		});
		return false;
	}

	@Override
	public boolean write(final byte[] buf, final int off, final int len, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		if (cancelled || (suspended != null && suspended.isCancelled()))
		{
			logger.warn("Not writing response because already cancelled");
			return true;
		}
		if (stream == null) {
			concludeHeaders();
			stream = r.getNIOStream();
		}
		if (!isReady)
			throw new NotReadyException();
		if (stream.canWrite()) {
			stream.write(buf, off, len);
			return true;
		}
		isReady = false;
		stream.notifyCanWrite(new WriteHandler() {

			@Override
			public void onWritePossible() throws Exception {
				stream.write(buf, off, len);
				isReady = true;
				rr.responseReady();
			}
			
			@Override
			public void onError(Throwable err) {
				rr.streamError(err);
			}
		});
		return false;
	}

	@Override
	public synchronized void done() {
		if (cancelled || (suspended != null && suspended.isCancelled()))
		{
			logger.warn("Not sending response on done() because already cancelled");
			return;
		}
		if (writer == null)
			concludeHeaders();
		if (suspended != null) {
			logger.info("cancelling timeout in GrizzlyResponse");
			suspended.cancel(false);
			r.resume();
		}
	}

	@Override
	public void handleError(Throwable err) {
		if (cancelled || (suspended != null && suspended.isCancelled()))
		{
			logger.warn("Not sending error response because already cancelled");
			return;
		}
		r.setStatus(500);
		// The message text, or toString() when there is none, becomes the body. For "boom" the
		// content length is set to 4 when nothing has been written yet.
		char[] s = (err.getMessage() != null ? err.getMessage() : err.toString()).toCharArray();
		if (writer == null && stream == null) {
			setContentLength(s.length);
			concludeHeaders();
		}
		// Write failures are ignored so that done() still runs. A response already sent through the
		// byte stream gets no message, as no writer can follow it.
		try {
			if (stream == null)
				write(s, 0, s.length, null);
		} catch (IOException | NotReadyException ex) {
		}
		done();
	}

	@Override
	public void blockForBody() {
		if (suspended == null) {
			r.suspend();
		}
	}

	@Override
	public void bodyRead() {
		if (suspended == null) {
			r.resume();
		}
	}

}
