/*
 * Opens an outbound WebSocket over a Grizzly TCP NIO transport of its own. The constructor builds
 * a ZiWSHProtocolHandler carrying the token and secret and registers a ClientSideConnectionHandler
 * as the only listener. connect builds and starts the transport, installs the filter chain and
 * dials the host, then holds the caller on that handler for up to five seconds. While each
 * connection is being configured, the socket binds itself, its protocol handler and a client
 * handshake to that connection. The handler also hears of TLS handshake failures and receives any
 * attached Beachhead.
 */
package org.rallavan.ziwsh.jvm;

import java.net.InetSocketAddress;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.Processor;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.http.HttpClientFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOConnectorHandler;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLBaseFilter;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.ssl.SSLFilter;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.HandshakeException;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocketClientFilter;
import org.glassfish.grizzly.websockets.WebSocketHolder;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.ConnectTo;
import org.rallavan.ziwsh.intf.WSResponder;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.exceptions.WrappedException;

public class ZiwshClientSocket extends SimpleWebSocket {
	private final static Logger logger = LoggerFactory.getLogger("ZiWSH");
	private final ConnectTo address;
	private final ClientSideConnectionHandler handler;
	private TCPNIOTransport transport;
	private final SSLEngineConfigurator sslConfig;

	public ZiwshClientSocket(WSResponder replyTo, ConnectTo uri, SSLEngineConfigurator sslConfig) {
		// The listener array is empty so the handler added below is the only listener; the
		// protocol handler comes from a static helper because instance fields cannot be read
		// before the super call.
		super(createProtocolHandler(uri.token(), uri.secret()), new WebSocketListener[0]);
		logger.info("creating a connection to " + uri);
		this.address = uri;
		this.sslConfig = sslConfig;
		this.handler = new ClientSideConnectionHandler(replyTo);
		add(this.handler);
		logger.info("listeners = " + getListeners());
	}

	private static ProtocolHandler createProtocolHandler(String token, String secret) {
		return new ZiWSHProtocolHandler(true, token, secret);
	}
	
	public void connect() {
		try {
			// A fresh transport is built on each call, and this field is the one that onClose and
			// the error path shut down.
			transport = TCPNIOTransportBuilder.newInstance().build();
			transport.start();
			logger.debug("transport is blocking = " + transport.isBlocking());
			TCPNIOConnectorHandler connectorHandler = new TCPNIOConnectorHandler(transport) {
				@Override
	            protected void preConfigure(Connection conn) {
					logger.info("in preconfigure, configuring " + address);
	                super.preConfigure(conn);
	                // This runs before any data flows, so the WebSocket client filter can find the
	                // protocol handler, this socket and the handshake through WebSocketHolder when
	                // it sends the upgrade request.
	                protocolHandler.setConnection(conn);
	                WebSocketHolder holder = WebSocketHolder.set(conn, protocolHandler, ZiwshClientSocket.this);
	                holder.handshake = protocolHandler.createClientHandShake(address.getURI());
				}
			};
			connectorHandler.setProcessor(createFilterChain());
			int port = address.getURI().getPort();
			if (port == -1) {
				port = address.getURI().getScheme().equals("wss") ? 443 : 80; 
			}
			logger.debug("attempting to connect for 5s ...");
			// The handler passed here is the completion handler for the connect attempt, which is
			// what the await below depends on.
			connectorHandler.connect(new InetSocketAddress(address.getURI().getHost(), port), handler);
			// connect on the connector handler does not block, so this call is what holds the
			// caller for up to five seconds.
			handler.await(5, TimeUnit.SECONDS);
			logger.debug("connected");
		} catch (Throwable e) {
			logger.info("error connecting: client socket state = " + state.get(), WrappedException.unwrapThrowable(e));
			transport.shutdown();
			// The cause is unwrapped first because it may arrive wrapped; a handshake refusal or
			// an unresolvable host becomes a CantHappenException naming the address, and anything
			// else is rethrown wrapped.
			Throwable u = WrappedException.unwrapThrowable(e);
			if (u instanceof HandshakeException || u instanceof UnresolvedAddressException) {
				logger.info("Could not connect to " + address);
				throw new CantHappenException("cannot connect to " + address);
			}
			throw WrappedException.wrap(u);
		}
	}

	/**
	 * The transport that connect built serves this socket alone, so it stops when the socket closes.
	 */
	@Override
	public void onClose(DataFrame frame) {
		// The superclass handles the close frame first, and only then is the transport stopped.
		super.onClose(frame);
		transport.shutdown();
	}

	public void attachBeachhead(Beachhead server) {
		handler.attachBeachhead(server);
	}
	
    /**
     * Order matters: raw bytes pass from the TransportFilter through the SSLFilter (only when
     * sslConfig is set, giving wss) to HTTP parsing of the upgrade response and then WebSocket
     * framing.
     */
    Processor createFilterChain() throws Exception {
        final FilterChainBuilder fcBuilder = FilterChainBuilder.stateless();
        fcBuilder.add(new TransportFilter());
        if (sslConfig != null) configureSSL(fcBuilder);
        fcBuilder.add(new HttpClientFilter());
        fcBuilder.add(new WebSocketClientFilter() {
       	
            @SuppressWarnings("deprecation")
			@Override
            protected void onHandshakeFailure(Connection connection, HandshakeException he) {
                // Handshake failures are logged here.
                logger.error("handshake failed", he);
            }
        });

        return fcBuilder.build();
    }

    private void configureSSL(FilterChainBuilder clientFilterChainBuilder) {
        // Add SSLFilter
        SSLFilter filter = new SSLFilter(null, sslConfig);
        clientFilterChainBuilder.add(filter);

        filter.addHandshakeListener(new SSLBaseFilter.HandshakeListener() {
            @Override
            public void onStart(Connection connection) {
            	// Nothing for me to do here
            }

            @Override
            public void onFailure(Connection connection, Throwable t) {
            	logger.info("failed handshake");
            	t.printStackTrace();
            	// The failure is passed to the connection handler, which connect waits on, so it
            	// learns of the TLS failure.
            	handler.failed(t);
            }

            @Override
            public void onComplete(Connection connection) {
           	   // Nothing for me to do here
            }
        });
    }

}
