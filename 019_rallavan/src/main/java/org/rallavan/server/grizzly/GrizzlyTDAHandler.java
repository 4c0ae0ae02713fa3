package org.rallavan.server.grizzly;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.ReadHandler;
import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.io.BinaryNIOInputSource;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.TDADispatcher;
import org.rallavan.server.path.PathResolutionException;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.pelmeren.collections.CollectionUtils;
import org.pelmeren.streamedlogger.api.LabelBinder;
import org.pelmeren.utils.FileUtils;

public class GrizzlyTDAHandler extends HttpHandler implements TDADispatcher {
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final LabelBinder streamer;
	private final String streamName;
	private final ScheduledExecutorService ses;
	private final PathTree<RequestProcessor> mappingTree;

	public GrizzlyTDAHandler(ScheduledExecutorService ses, PathTree<RequestProcessor> tree) {
		this(null, null, ses, tree);
	}
	
	public GrizzlyTDAHandler(LabelBinder streamer, String streamName, ScheduledExecutorService ses, PathTree<RequestProcessor> tree) {
		this.streamer = streamer;
		this.streamName = streamName;
		this.ses = ses;
		this.mappingTree = tree;
	}
	
	@Override
	public void service(final Request request, Response response) throws Exception {
		// Binds the log stream label to this worker thread. The finally block unbinds it so the
		// thread does not carry it into the next request.
		if (streamer != null)
			streamer.bindLabelToThread(streamName);
		String method = request.getMethod().getMethodString();
		String path = request.getPathInfo();
		try {
			GrizzlyTDAConfiguration config = new GrizzlyTDAConfiguration();
			String query = request.getQueryString();
			Map<String, String[]> parameters = request.getParameterMap();
			StringBuilder requestURL = request.getRequestURL();
			if (query != null) {
				requestURL.append("?");
				requestURL.append(query);
			}
			Cookie[] cookies = request.getCookies();
			GrizzlyTDAResponder responder = new GrizzlyTDAResponder(ses, new GrizzlyResponseTrampoline(response));
			handleRequest(config, method, path, requestURL.toString(), allHeaders(request), parameters, cookies, request.getNIOInputStream(), responder);
		} catch (PathResolutionException ex) {
			logger.info("Path not found: " + method + " " + path);
			logger.info(new String(FileUtils.readAllStream(request.getInputStream())));
			response.setStatus(404);
			return;
		} catch (Exception ex) {
			logger.error("error processing request " + request, ex);
			throw ex;
		} finally {
			if (streamer != null)
				streamer.bindLabelToThread(null);
		}
	}

	private Map<String, List<String>> allHeaders(Request request) {
		Map<String, List<String>> ret = new TreeMap<>();
		for (String h : request.getHeaderNames()) {
			ret.put(h, CollectionUtils.array(request.getHeaders(h).iterator()));
		}
		return ret;
	}

	/** Given all the headers and body parameters from the HTTP request, this method creates an
	 * instance of the handler to be used for the request and passes the data to it.
	 * 
	 * @param method the HTTP method requested (GET, POST, etc)
	 * @param path the path, peeled from the query
	 * @param pathQuery full path + query to be used for logging and debugging
	 * @param headers the HTTP headers passed in
	 * @param parameters the query-string and x-www-form-urlencoded POST parameters
	 * @param cookies the cookies passed in on the request
	 * @param body an InputSource that can get the body of a multipart post
	 * @param responder a Responder on which the response to the client can be built
	 * @throws Exception 
	 */
	@Override
	public void handleRequest(TDAConfiguration config, String method, String path, String pathQuery, Map<String, List<String>> headers, Map<String, String[]> parameters, Cookie[] cookies, BinaryNIOInputSource body, Responder responder) throws Exception {
		// A fresh handler is made for every request. The capabilities below are all offered before
		// process is called.
		RequestProcessor instance = mappingTree.makeHandler(config, path);
		if (instance instanceof RequestMethod) {
			RequestMethod rm = (RequestMethod) instance;
			rm.requestMethod(method);
		}
		if (instance instanceof NeedFullURLWithQuery) {
			NeedFullURLWithQuery rm = (NeedFullURLWithQuery) instance;
			rm.fullURLWithQuery(pathQuery);
		}
		if (instance instanceof ProvideHeaders) {
			ProvideHeaders h = (ProvideHeaders) instance;
			for (Map.Entry<String, List<String>> he : headers.entrySet()) {
				for (String s : he.getValue())
					h.header(he.getKey(), s);
			}
		}
		if (instance instanceof RequestPathParameters) {
			// Path parameters are filled from the same tree that matched the handler.
			mappingTree.populate((RequestPathParameters) instance, path);
		}
		if (instance instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters qpp = (RequestQueryAndPostParameters) instance;
			for (Map.Entry<String, String[]> pe : parameters.entrySet()) {
				for (String v : pe.getValue()) {
					logger.debug("offering parameter " + v + " for " + pe.getKey());
					qpp.stringValue(pe.getKey(), v, ParameterSource.QUERYPOST);
				}
			}
		}
		// cookies is null when the request has none. Only wanted names are delivered, and repeated
		// cookies with the same name are each delivered.
		if (instance instanceof CookieAware && cookies != null) {
			CookieAware ca = (CookieAware) instance;
			String[] wanted = ca.cookiesWanted();
			if (wanted != null) {
				for (Cookie c : cookies) {
					for (String s : wanted) {
						if (c.getName().equals(s)) {
							ca.cookie(s, c.getValue());
							break;
						}
					}
				}
			}
		}
		logger.info("Handling " + method + " " + pathQuery + " with " + instance);
		// The body is streamed only after process returns, so process cannot read the body
		// directly.
		instance.process(responder);
		if (instance instanceof BodyChunkHandler) {
			final BodyChunkHandler bch = (BodyChunkHandler) instance;
			final Buffer buffer = body.getBuffer();
			// One array, sized to the buffer's capacity, is reused for every chunk. A chunk
			// handler must copy any bytes it keeps before returning.
			final byte[] bs = new byte[buffer.capacity()];
			ReadHandler handler = new ReadHandler() {
				private boolean paused = false;
				private boolean allDataRead = false;
				@Override
				public void onDataAvailable() throws Exception {
					// While paused, bytes stay in the buffer; resume re-enters this method to
					// deliver them.
					if (paused)
						return;
					int l = buffer.remaining();
					// An empty buffer finishes the body only once all data has been read. Until then
					// Grizzly is asked again, as it lets a handler go once it has called it.
					if (l == 0) {
						if (allDataRead)
							bch.bodyDone();
						else
							body.notifyAvailable(this);
						return;
					}
					buffer.get(bs, 0, l);
					BodyFlowControl flow = new BodyFlowControl() {
						@Override
						public void pause() {
							paused = true;
						}
						@Override
						public void resume() throws Exception {
							paused = false;
							onDataAvailable();
						}
					};
					bch.chunk(bs, 0, l, flow);
					if (allDataRead && !paused)
						bch.bodyDone();
					else if (!paused)
						body.notifyAvailable(this);
				}
				@Override
				public void onAllDataRead() throws Exception {
					allDataRead = true;
					// If the body ends while paused, bodyDone is left to the resumed
					// onDataAvailable.
					if (paused)
						return;
					bch.bodyDone();
				}
				@Override
				public void onError(Throwable error) {
					error.printStackTrace();
				}
			};
			// Bytes already in the buffer are delivered first, and delivering them registers for more.
			if (buffer.hasRemaining())
				handler.onDataAvailable();
			else
				body.notifyAvailable(handler);
		}
	}
}
