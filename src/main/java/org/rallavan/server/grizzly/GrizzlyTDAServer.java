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
import org.rallavan.ziwsh.intf.WSProcessor;
import org.pelmeren.streamedlogger.api.LabelBinder;

public class GrizzlyTDAServer implements TDAServer {
	protected static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final LabelBinder streamer;
	private final String streamName;
	private final HttpServer server;
	private final NetworkListener listener;
	private final ScheduledExecutorService ses;
	
	public GrizzlyTDAServer(int port) {
		this(null, port);
	}

	public GrizzlyTDAServer(SSLEngineConfigurator sslEngineConfig, int port) {
		this(sslEngineConfig, port, null, null);
	}

	public GrizzlyTDAServer(SSLEngineConfigurator sslEngineConfig, int port, LabelBinder streamer, String streamName) {
		this.streamer = streamer;
		this.streamName = streamName;
		this.server = new HttpServer();
		// Five core threads run the response timeout tasks scheduled by GrizzlyTDAResponder.
		this.ses = new ScheduledThreadPoolExecutor(5);
		this.listener = new NetworkListener("grizzly", "0.0.0.0", port);
		logger.info("Opened TDA server on port " + port);
		if (sslEngineConfig != null) {
			listener.setSSLEngineConfig(sslEngineConfig);
			listener.setSecure(true);
			logger.info("Configured TDA server on port " + port + " to be secure using " + sslEngineConfig);
		}
		TCPNIOTransportBuilder builder = TCPNIOTransportBuilder.newInstance();
		TCPNIOTransport transport = builder.build();
		ThreadPoolConfig config = transport.getWorkerThreadPoolConfig();
		// Line breaks in the config description are replaced so the log entry stays on one line.
		logger.info("Have default thread pool config " + config.toString().replaceAll("[\\n\\r]", "  "));
		listener.setTransport(transport);
		this.server.addListener(listener);
		// One add-on instance is registered on each listener, here only the one created above.
		WebSocketAddOn ws = new WebSocketAddOn();
		for(NetworkListener nl : server.getListeners()) {
			nl.registerAddOn(ws);
		}
	}

	@Override
	public void httpMappingTree(PathTree<RequestProcessor> tree) {
		GrizzlyTDAHandler handler = new GrizzlyTDAHandler(streamer, streamName, ses, tree);
	    server.getServerConfiguration().addHttpHandler(handler, HttpHandlerRegistration.builder().contextPath(null).urlPattern("/*").build());
	}

	@Override
	public void wsMappingTree(CentralServerStore store, PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler) {
		// A null store is accepted only for an empty WebSocket tree; otherwise the paths would
		// have nowhere to go.
		if (store != null) {
			store.addWSHandler(tree, handler);
		} else if (!tree.isEmpty())
			throw new RuntimeException("Trying to add ws paths without providing ws configuration");
	}

	
	public void start() throws IOException {
		server.start();
	}
	
	public boolean isAlive() {
		return server.isStarted();
	}

	public int getPort() {
		return listener.getPort();
	}
	
	public void stop() {
		// Stops immediately. The two-argument stop() instead allows in-flight work up to the given
		// time. The timeout scheduler's threads go too, or they would keep the process alive.
		server.shutdownNow();
		ses.shutdownNow();
	}
	
	/**
	 * Grizzly gets the given grace period for in-flight work. With default settings the executor
	 * still runs already scheduled timeouts after shutdown().
	 */
	public void stop(int time, TimeUnit unit) {
		server.shutdown(time, unit);
		ses.shutdown();
	}
}
