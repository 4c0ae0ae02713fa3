/*
 * Builds a Grizzly HTTP server with one listener on the given port, switched to TLS when an SSL
 * configuration is given, running on a TCP NIO transport with the websocket add-on attached.
 * Requests reach code through httpMappingTree, which installs a handler for every URL. That
 * handler shares the server's single timeout scheduler. Websocket paths go to a CentralServerStore
 * instead. start() opens the port, and either stop method closes both the server and the
 * scheduler.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.TDAServer;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.WSProcessor;
import org.pelmeren.streamedlogger.api.LabelBinder;

public class GrizzlyTDAServer implements TDAServer {
	protected static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final LabelBinder streamer;
	private final String streamName;
	private final HttpServer server;
	private final NetworkListener listener;
	/**
	 * A scheduler with five core threads, created once and passed to each handler built by
	 * httpMappingTree; the response timeouts of all requests share it.
	 */
	private final ScheduledExecutorService ses;
	
	public GrizzlyTDAServer(int port) {
		// Plain HTTP with no streamer or stream name.
		this(null, port);
	}

	public GrizzlyTDAServer(SSLEngineConfigurator sslEngineConfig, int port) {
		// The streamer and stream name stay null and are handed on as null to each handler.
		this(sslEngineConfig, port, null, null);
	}

	public GrizzlyTDAServer(SSLEngineConfigurator sslEngineConfig, int port, LabelBinder streamer, String streamName) {
		this.streamer = streamer;
		this.streamName = streamName;
		server = new HttpServer();
		
		// Maybe instead we should subclass Thread and maintain our own pool?
		// This is going to need thinking about and tuning
		ses = new ScheduledThreadPoolExecutor(5);

		listener = new NetworkListener("grizzly", "0.0.0.0", port);
		logger.info("Opened TDA server on port " + port);
		if (sslEngineConfig != null) {
			listener.setSSLEngineConfig(sslEngineConfig);
			listener.setSecure(true);
			logger.info("Configured TDA server on port " + port + " to be secure using " + sslEngineConfig);
		}

		TCPNIOTransportBuilder builder = TCPNIOTransportBuilder.newInstance();
		TCPNIOTransport transport = builder.build();
		// this is the pool we want to try to deal with
		ThreadPoolConfig config = transport.getWorkerThreadPoolConfig();
		// The pool's description can span several lines; newlines are replaced so the log entry
		// stays on one line.
		logger.info("Have default thread pool config " + config.toString().replaceAll("[\\n\\r]", "  "));
		listener.setTransport(transport);
		server.addListener(listener);
		
		// Websockets
		WebSocketAddOn ws = new WebSocketAddOn();
		
		// One add-on instance is registered on each listener the server holds, which here is just
		// the one added above.
		for (NetworkListener nl : server.getListeners()) {
			nl.registerAddOn(ws);
		}
	}

	@Override
	public void httpMappingTree(PathTree<RequestProcessor> findPaths) {
		GrizzlyTDAHandler handler = new GrizzlyTDAHandler(streamer, streamName, ses, findPaths);
		server.getServerConfiguration().addHttpHandler(handler, HttpHandlerRegistration.builder().contextPath(null).urlPattern("/*").build());
	}

	@Override
	public void wsMappingTree(CentralServerStore store, PathTree<WSProcessor> findPaths, NewConnectionHandler<? extends WSReceiver> hndlr) {
		// With no store, an empty tree is accepted and ignored, but a tree holding any path throws
		// rather than being silently dropped.
		if (store != null)
			store.addWSHandler(findPaths, hndlr);
		else if (!findPaths.isEmpty())
			throw new RuntimeException("Trying to add ws paths without providing ws configuration");
	}
	
	public void start() throws IOException {
		server.start();
	}

	public int getPort() {
		return listener.getPort();
	}
	
	public void stop() {
		// Stops at once. stop(time, unit) instead lets open work drain for up to the given time.
		// The timeout scheduler's threads go too, or they would keep the process alive.
		server.shutdownNow();
		ses.shutdownNow();
	}

	public void stop(int time, TimeUnit unit) {
		server.shutdown(time, unit);
		// Already queued timeouts still fire under the executor's default policy after shutdown(),
		// but new ones are refused.
		ses.shutdown();
	}

}
