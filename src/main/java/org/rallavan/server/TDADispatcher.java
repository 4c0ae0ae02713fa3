package org.rallavan.server;

import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.http.Cookie;
import org.rallavan.server.grizzly.GrizzlyNIOSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.TDAConfiguration;

/**
 * Routes one request, already taken apart, to the processor made for its path.
 */
public interface TDADispatcher {
	void handleRequest(TDAConfiguration config, String host, int port, String method, String baseUri, String path, String pathQuery, Map<String, List<String>> headers, Map<String, String[]> parameters, Cookie[] cookies, GrizzlyNIOSource body, Responder responder) throws Exception;
}
