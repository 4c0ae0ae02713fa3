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

/**
 * Adapts a GrizzlyResponse to Responder. Cookies are kept here and become headers only when the
 * first body write, a redirect, done() or handleError concludes them.
 */
public class GrizzlyTDAResponder implements Responder {
	private final Logger logger = LoggerFactory.getLogger("Grizzly");
	private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS"));
	private final ScheduledExecutorService ses;
	private final GrizzlyResponse r;
	private GrizzlyNIOWriter writer;
	private GrizzlyNIOStream stream;
	private boolean isReady = true;
	private ScheduledFuture<?> suspended;
	/**
	 * Keyed by cookie name, so setting a name twice keeps only the last value, and cookies go out
	 * in name order.
	 */
	private final Map<String, Cookie> cookies = new TreeMap<String, Cookie>();
	private boolean cancelled = false;

	/**
	 * Scheduled by setTimeout. When it fires before done() has cancelled it, the suspended request
	 * is answered with a 500.
	 */
	public class TimeOutResponse implements Runnable {
		private final String message;
		private final Date asked = new Date();
		
		public TimeOutResponse(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			logger.warn("TimeOutResponse is firing since " + sdf.get().format(asked) + (message != null ? " " + message : ""));
			// I would have thought the thread executing run() would be locking the object - but nope
			synchronized (GrizzlyTDAResponder.this) {
				// done() runs cancel(false) while holding the same lock. A cancelled future here
				// means done() has already resumed the request, so resuming again must be skipped.
				if (suspended.isCancelled()) {
					logger.warn("TimeOutResponse cancelled while firing");
					return;
				}
				r.setStatus(500);
				r.resume();
				logger.warn("Sent 500 and cancelled request");
				cancelled = true;
			}
		}
	}

	public GrizzlyTDAResponder(ScheduledExecutorService ses, GrizzlyResponse r) {
		this.ses = ses;
		this.r = r;
	}
	
	@Override
	public void setStatus(int stat) {
		r.setStatus(stat);
	}

	@Override
	public void setTimeout(int time, TimeUnit unit) {
		// The request is suspended before the timeout is scheduled, so the timeout always has a
		// suspended request to resume. Each call replaces the future that done() will cancel.
		r.suspend();
		suspended = ses.schedule(new TimeOutResponse(null), time, unit);
	}

	@Override
	public void setTimeout(String message, int time, TimeUnit unit) {
		r.suspend();
		suspended = ses.schedule(new TimeOutResponse(message), time, unit);
	}

	@Override
	public void setContentType(String contentType) {
		r.setContentType(contentType);
	}

	@Override
	public void setContentLength(long length) {
		r.setContentLengthLong(length);
	}

	@Override
	public void setHeader(String name, String value) {
		r.setHeader(name, value);
	}
	
	@Override
	public CookieSetter setCookie(String name, String value) {
		// Cookies become headers only in concludeHeaders, which runs before the writer or stream is
		// obtained. A cookie added after that would never be sent.
		if (writer != null || stream != null)
			throw new RuntimeException("Cannot set cookies after writing starts");
		Cookie c = new Cookie(name, value);
		logger.info("Setting cookie " + name);
		cookies.put(name, c);
		return new GrizzlyCookieSetter(c);
	}
	
	@Override
	public void clearCookie(String named)
	{
		r.clearCookie(named);
	}
	
	@Override
	public void redirectTo(String location) throws IOException
	{
		concludeHeaders();
		r.redirectTo(location);
		done();
	}

	private void concludeHeaders() {
		// Each cookie gets a header of its own; once added they are cleared, so none is added twice
		for (Cookie c : cookies.values()) {
			r.addHeader("Set-Cookie", c.asServerCookieString());
		}
		cookies.clear();
	}

	@Override
	public boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		char[] array = string.toCharArray();
		return write(array, 0, array.length, rr);
	}

	@Override
	public boolean canWrite() {
		return isReady;
	}

	@Override
	public boolean write(final char[] cbuf, final int off, final int len, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// The first char write concludes the headers and obtains the writer, once for this
		// response.
		if (writer == null) {
			concludeHeaders();
			writer = r.getNIOWriter();
		}

		// A write still waiting on notifyCanWrite must complete before another write is accepted.
		if (!isReady) {
			throw new NotReadyException();
		}

		if (writer.canWrite()) {
			writer.write(cbuf, off, len);
			return true;
		} else {
			// The output buffer is full. The data is written later in onWritePossible, which sets
			// isReady again and calls rr.responseReady. The caller gets false and must wait for
			// that callback. Grizzly may call back at once, in this thread, so isReady is cleared first.
			isReady = false;
			writer.notifyCanWrite(new WriteHandler() {

				@Override
				public void onWritePossible() throws Exception {
					writer.write(cbuf, off, len);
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
	}

	@Override
	public boolean write(final byte[] buf, final int off, final int len, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// This is the byte counterpart of the char write. It uses the NIO stream but follows the
		// same readiness rules.
		if (stream == null) {
			concludeHeaders();
			stream = r.getNIOStream();
		}

		if (!isReady) {
			throw new NotReadyException();
		}

		if (stream.canWrite()) {
			stream.write(buf, off, len);
			return true;
		} else {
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
	}

	// TODO: this looks an awful lot like a race condition.  If we do a setTimeout, I assume that gets called
	// from the main I/O thread, but therefore this suspended should be some volatile type structure.
	// Also, since we expect to be able to suspend multiple times, this suspended field is probably a list of some sort
	// If thread visibility and ordering is guaranteed, then we can get rid of synchronized
	@Override
	public synchronized void done() {
		// The timeout was already cancelled by an earlier done(), or has already sent its 500, so
		// this call returns without resuming a second time.
		if (cancelled || (suspended != null && suspended.isCancelled())) {
			logger.warn("Not sending response on done() because already cancelled");
			return;
		}
		// When nothing was written, the cookies still have to become headers.
		if (writer == null) {
			concludeHeaders();
		}
		// Only a suspended request needs resuming. cancel(false) leaves a timeout that is already
		// running to finish, and that timeout's own isCancelled check then skips the 500.
		if (suspended != null) {
			suspended.cancel(false);
			r.resume();
		}
	}

	@Override
	public void handleError(Throwable err) {
		// Cookies are turned into headers even on error. Only a writer or stream that was actually
		// opened gets closed, and done() then lets the timeout go.
		if (writer == null) {
			concludeHeaders();
		}
		
		if (writer != null) {
			writer.close();
		}
		if (stream != null)
			stream.close();
		done();
	}
}
