/*
 * Adapts Grizzly HTTP requests to RequestProcessor instances resolved from a PathTree. service()
 * gathers the method, path, base URI, full URL with query, headers, parameters, cookies and an NIO
 * body source from the Grizzly request, wraps the response in a GrizzlyTDAResponder, and passes
 * everything to handleRequest(). handleRequest() builds a processor for the path and feeds it only
 * the request data matching the marker interfaces it implements. It then calls process() and, for
 * body-chunk handlers, suspends the response and reads the body asynchronously. When a LabelBinder
 * is given, the stream name is bound to the serving thread for the length of service().
 */
package org.rallavan.server.grizzly;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;

import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.TDADispatcher;
import org.rallavan.server.path.PathResolutionException;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedBaseURI;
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
	static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final LabelBinder streamer;
	private final String streamName;
	private final ScheduledExecutorService ses;
	/**
	 * Resolves each path to a new RequestProcessor and also extracts that path's parameters into
	 * it.
	 */
	private final PathTree<RequestProcessor> mappingTree;
	
	/**
	 * With a null streamer, service() never binds or unbinds a thread label.
	 */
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
	public void service(Request request, Response response) throws Exception {
		if (streamer != null)
			streamer.bindLabelToThread(streamName);
		String method = request.getMethod().getMethodString();
		String path = request.getPathInfo();
		// Created before the try block so that the generic catch can send the error through it.
		GrizzlyTDAResponder responder = new GrizzlyTDAResponder(ses, new GrizzlyResponseTrampoline(response));
		try {
			GrizzlyTDAConfiguration config = new GrizzlyTDAConfiguration();
			String query = request.getQueryString();
			Map<String, String[]> parameters = request.getParameterMap();
			String baseUri = request.getRequestURL().substring(0, request.getRequestURL().length() - request.getRequestURI().length());
			StringBuilder requestURL = request.getRequestURL(); 
			if (query != null) {
				requestURL.append("?");
				requestURL.append(query);
			}
			Cookie[] cookies = request.getCookies();
			handleRequest(config,  request.getServerName(), request.getServerPort(), 
					method, baseUri, path, requestURL.toString(), allHeaders(request), parameters, cookies, new GrizzlyNIOStreamSource(request.getNIOInputStream()), responder);
		} catch (PathResolutionException ex) {
			// An unresolvable path is logged together with the request body, which is read to its
			// end, and the client gets a bare 404.
			logger.info("Path not found: " + method + " " + path);
			logger.info(new String(FileUtils.readAllStream(request.getInputStream())));
			response.setStatus(404);
			return;
		} catch (Exception ex) {
			// Any other failure, including one thrown from a processor, goes to handleError(),
			// which sends a 500 with the exception message.
			logger.error("error processing request " + request, ex);
			responder.handleError(ex);
			return;
		} finally {
			// Unbinding runs on every exit path, so the label does not stay on the thread after
			// the request.
			if (streamer != null)
				streamer.bindLabelToThread(null);
		}
	}

	/**
	 * Every header name maps to all its values. TreeMap orders the keys by exact string
	 * comparison, so later lookups must use the name as Grizzly reports it.
	 */
	private Map<String, List<String>> allHeaders(Request request) {
		Map<String, List<String>> ret = new TreeMap<String, List<String>>();
		for (String h : request.getHeaderNames())
			ret.put(h, CollectionUtils.array(request.getHeaders(h).iterator()));
		return ret;
	}

	/**
	 * Injection order is host, method, full URL, base URI, headers, path parameters, query/post
	 * parameters, then cookies. process() runs only after all of these, and body reading starts
	 * only after process() returns.
	 */
	@Override
	public void handleRequest(TDAConfiguration config, String host, int port, String method, String baseUri, String path, String pathQuery, Map<String, List<String>> headers, Map<String, String[]> parameters, Cookie[] cookies, GrizzlyNIOSource body, Responder responder) throws Exception {
		RequestProcessor instance = mappingTree.makeHandler(config, path);
		// A null processor means the tree has no handler for the path; a 404 with a text message
		// is written and the response finished.
		if (instance == null) {
			responder.setStatus(404);
			responder.write("no handler found for " + path, null);
			responder.done();
			return;
		}
		if (instance instanceof ProvideHostInfo)
			((ProvideHostInfo)instance).provideHost(host, port);
		if (instance instanceof RequestMethod)
			((RequestMethod)instance).requestMethod(method);
		if (instance instanceof NeedFullURLWithQuery)
			((NeedFullURLWithQuery)instance).fullURLWithQuery(pathQuery);
		if (instance instanceof NeedBaseURI)
			((NeedBaseURI)instance).baseUri(baseUri);
		if (instance instanceof ProvideHeaders) {
			ProvideHeaders h = (ProvideHeaders)instance;
			// Each value of a repeated header is offered in a separate header() call with the same
			// name.
			for (Map.Entry<String, List<String>> he : headers.entrySet()) {
				for (String s : he.getValue())
					h.header(he.getKey(), s);
			}
		}
		if (instance instanceof RequestPathParameters)
			mappingTree.populate((RequestPathParameters)instance, path);
		// Every value of a multi-valued parameter is passed on separately, tagged as coming from
		// the query or POST body.
		if (instance instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters qpp = (RequestQueryAndPostParameters)instance;
			for (Map.Entry<String, String[]> pe : parameters.entrySet()) {
				for (String v : pe.getValue()) {
					logger.debug("offering parameter " + v + " for " + pe.getKey());
					qpp.stringValue(pe.getKey(), v, ParameterSource.QUERYPOST);
				}
			}
		}
		// Only cookies whose names appear in cookiesWanted() are delivered, and a null list
		// delivers none. The break stops the name search for one cookie, so two received cookies
		// sharing a name are both passed on, in arrival order.
		if (instance instanceof CookieAware && cookies != null) {
			CookieAware ca = (CookieAware)instance;
			String[] wanted = ca.cookiesWanted();
			logger.info("have cookies " + Arrays.asList(cookies) + " and want " + (wanted == null ? null : Arrays.asList(wanted)));
			if (wanted != null) {
				for (Cookie cook : cookies) {
					logger.info("have received cookie " + cook.getName());
					for (String s : wanted) {
						if (cook.getName().equals(s)) {
							logger.info("setting cookie " + cook.getName());
							ca.cookie(s, cook.getValue());
							break;
						}
					}
				}
			}
		}
		logger.info("Handling " + method + " " + pathQuery + " with " + instance);
		instance.process(responder);
		if (instance instanceof BodyChunkHandler) {
			// Long.MAX_VALUE is used when no "content-length" header or value is present. A
			// non-numeric value throws NumberFormatException, which service() turns into a 500.
			long cl = Long.MAX_VALUE;
			if (headers.containsKey("content-length")) {
				List<String> lcl = headers.get("content-length");
				if (lcl.size() > 0)
					cl = Long.parseLong(lcl.get(0));
			}
			final long contentLength = cl;
			// The responder must also be a GrizzlyBodyBlocker; GrizzlyTDAResponder is one, and any
			// other Responder fails here with ClassCastException.
			GrizzlyBodyBlocker gr = (GrizzlyBodyBlocker) responder;
			// Suspends the response so it stays open after service() returns, while the body
			// arrives.
			gr.blockForBody();
			BodyChunkHandler bch = (BodyChunkHandler) instance;
			GrizzlyAsyncBodyReader handler = new GrizzlyAsyncBodyReader(body, contentLength, gr , bch);
			// Data already buffered is consumed at once. Only if the reader has not finished is it
			// registered for later data.
			if (body.hasRemaining())
				handler.onDataAvailable();
			if (!handler.doneDone)
				body.notifyAvailable(handler);
		}
	}
}
