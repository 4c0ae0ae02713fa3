package org.rallavan.ziwsh.jvm;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.ConnectTo;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.JsonSender;
import org.rallavan.ziwsh.intf.ServiceFor;
import org.rallavan.ziwsh.intf.Unmarshaller;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.exceptions.WrappedException;

/*
 * The agreed idiom is that before you connect to a Ziwsh system
 * you create a broker.  This represents the lifetime of the connection
 * from a particular JVM instance to the entire system.
 *
 * Once this is created, there are several common ways to use it
 *
 * A) Externally Initiated
 *    i) Typically there will be service definitions either constructed or instantiated via classloader
 *    ii) Create a ZiwshWSServer or ZiwshHTTPServer
 *    iii) When handling services, call beachhead(Beachhead)
 *
 * B) Internally Initiated
 *    i) Typically there will be service definitions either constructed or instantiated via classloader
 *    ii) Connect the broker to each server: connectBeachhead(ConnectTo, SSLEngineConfigurator);
 *    iii) Optionally start a server to handle back connections
 */
public abstract class AbstractBroker implements ZiwshBroker {
	private static final Logger logger = LoggerFactory.getLogger("Broker");
	/**
	 * Keyed by the contract's class name, so registering a second service for the same class
	 * replaces the first.
	 */
	private final Map<String, Unmarshaller> services = new TreeMap<String, Unmarshaller>();
	/**
	 * idems and idemLookup are kept in step: uniqueHandler adds to both and cancel removes from
	 * both.
	 */
	private final Map<IdempotentHandler, String> idems = new HashMap<IdempotentHandler, String>();
	private final Map<String, IdempotentHandler> idemLookup = new TreeMap<String, IdempotentHandler>();
	private Map<String, ServiceFor> serviceHandlers = new HashMap<String, ServiceFor>();
	private Unmarshaller server;
	/**
	 * Counter for this broker only, so the first handler is named "handler_1".
	 */
	private int nextHandler = 1;
	private Dispatcher dispatcher;
	/**
	 * Shared by every broker in the JVM, so names run broker_1, broker_2 and so on in creation
	 * order.
	 */
	private static int brokerId=1;
	private final String brokerName = "broker_"+ brokerId++;
	private final Map<String, Beachhead> clients = new TreeMap<String, Beachhead>();
	
	public AbstractBroker() {
		this(new ArgDispatcher());
	}
	
	public AbstractBroker(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
		logger.info("creating broker " + brokerName);
	}
	
	/**
	 * Closes only beachheads added through clientBeachhead; the server beachhead is left alone.
	 */
	public void close() {
		for (Beachhead cli: clients.values())
			cli.close();
	}

	@Override
	public String brokerName() {
		return brokerName;
	}

	/**
	 * A null URI or scheme is rejected, wss needs a config and ws must not have one; any other
	 * scheme is passed through unchecked.
	 */
	public JsonSender connectBeachhead(ConnectTo peer, SSLEngineConfigurator config) {
		logger.info("attempting to connect beachhead to " + peer + " from " + brokerName);
		if (peer.getURI() == null)
			throw new RuntimeException("no ws uri provided");
		if (peer.getURI().getScheme() == null)
			throw new RuntimeException("invalid ws uri: " + peer);
		if (peer.getURI().getScheme().equals("wss") && config == null)
			throw new RuntimeException("Cannot specify wss without providing a configuration context");
		if (peer.getURI().getScheme().equals("ws") && config != null)
			throw new RuntimeException("Cannot provide a configuration context for ws://");
		ZiwshWebClient zwc = new ZiwshWebClient(this, peer, config);
		Beachhead bh = makeBeachhead(zwc, peer.toString());
		// Only one server is held, so any earlier one is dropped; the new one is set and attached
		// before connectionProtocol starts.
		dropBeachhead();
		this.server = bh;
		zwc.attachBeachhead(bh);
		zwc.connectionProtocol();
		return zwc;
	}
	
	public Beachhead connectBeachhead(String name, JsonSender sender) {
		logger.info("attempting to connect beachhead to " + name + " from " + brokerName + " using " + sender);
		Beachhead bh = makeBeachhead(sender, name);
		this.server = bh;
		return bh;
	}
	
	public void clientBeachhead(String name, Beachhead bh) {
		logger.info("attempting to connect client beachhead to " + name + " from " + brokerName + ": " + bh);
		// A later client with the same name replaces the earlier one.
		clients.put(name, bh);
	}

	public boolean successfullyConnected() {
		// The field is typed as Unmarshaller, so the instanceof check guards the cast.
		return server !=null && server instanceof Beachhead && ((Beachhead) server).isConnected();
	}

	protected abstract Beachhead makeBeachhead(JsonSender sender, String name);

	public boolean hasBeachhead() {
		return server != null;
	}

	public void dropBeachhead() {
		// A beachhead is closed, which disconnects its ZiwshWebClient; any other server is just
		// forgotten.
		if (server instanceof Beachhead)
			((Beachhead)server).close();
		server = null;
	}

	/*
	 * The beachhead is a single point of communication between two network hosts
	 * For now there can only be one.
	 */
	public void beachhead(Beachhead server) {
		logger.info("attaching beachhead " + server + " to " + brokerName);
		this.server = server; // Too primitive ...
	}
	
	@Override
	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	/*
	 * These methods are used to register/find/require local services
	 */
	
	public <T> void register(Class<T> clz, T svc) {
		logger.info("registering service " + clz.getName() + " on " + brokerName);
		this.services.put(clz.getName(), new UnmarshallerDispatcher<T>(clz, svc, dispatcher));
	}
	
	public <T> void registerUnmarshaller(Class<T> clz, Unmarshaller svc) {
		logger.info("registering unmarshaller for service " + clz.getName() + " on " + brokerName);
		this.services.put(clz.getName(), svc);
	}

	/*
	 * First we look locally for a service.
	 * If we find one, we return a (local) MarshallerProxy that forwards
	 * marshalled calls directly to the local instance.
	 * 
	 * If there is no appropriate local instance and we have a beachhead,
	 * we return a MarshallerProxy that forwards to the remote instance.
	 * 
	 * If there is no appropriate local instance and we do NOT have an
	 * active beachhead, then we return one of the well-known NoSuchContracts.
	 */
	public <T> T require(Class<T> contract) {
		// A local service always takes precedence over the server.
		Unmarshaller svc = services.get(contract.getName());
		if (svc == null) {
			logger.info("requiring contract for " + contract.getName() + " from " + brokerName + " with server = " + server);
			if (server == null)
				return NoSuchContract.<T>forContract(contract);
			svc = server;
		}
		return MarshallerProxy.proxy(contract, svc, dispatcher);
	}

	/**
	 * Skips the local lookup and goes straight to the server.
	 */
	public <T> T requireFromServer(Class<T> contract) {
		logger.info("requiring contract for " + contract.getName() + " from server in " + brokerName);
		if (server != null)
			return MarshallerProxy.proxy(contract, server, dispatcher);
		else
			return NoSuchContract.<T>forContract(contract);
	}
	
	/*
	 *  This one is used to find a local service
	 */
	@Override
	public Unmarshaller unmarshalTo(String contract) {
		return services.get(contract);
	}
	
	/*
	 * Idempotent methods
	 */

	@Override
	public String uniqueHandler(IdempotentHandler handler) {
		// Names are unique only within this broker.
		String name = "handler_" + (this.nextHandler++);
		this.idems.put(handler, name);
		this.idemLookup.put(name, handler);
		logger.info("remembering handler " + handler + " as " + name + " in " + brokerName);
		return name;
	}
	
	@Override
	public IdempotentHandler currentIdem(String handle) {
		// A handle like "c1#handler_3" names client "c1" and asks it for "handler_3"; the split is
		// at the first '#'.
		int hash = handle.indexOf('#');
		if (hash != -1) {
			try {
				String remote = handle.substring(0, hash);
				JsonBeachhead bh = (JsonBeachhead) clients.get(remote);
				if (bh == null)
					throw new CantHappenException(brokerName + ": there is no remote for " + remote);
				return bh.makeHandler(handle.substring(hash+1));
			} catch (Exception ex) {
				// Any failure, including an unknown client, is rethrown wrapped.
				throw WrappedException.wrap(ex);
			}
		}
		IdempotentHandler ret = idemLookup.get(handle);
		logger.info("recovered handler " + ret + " from " + handle + " in " + brokerName);
		// An unknown local handle throws rather than returning null.
		if (ret == null)
			throw new CantHappenException("Cannot find idem for " + handle);
		return ret;
	}

	public void serviceFor(String ihid, ServiceFor service) {
		this.serviceHandlers.put(ihid, service);
	}

	public void cancel(EvalContext cx, String old) {
		// An unknown handle is only logged; removing the entries first means a repeated cancel
		// does nothing more.
		IdempotentHandler h = idemLookup.get(old);
		if (h == null) {
			logger.warn("cancelling " + old + " when it is not present");
			return;
		}
		idemLookup.remove(old);
		idems.remove(h);
		ServiceFor sf = serviceHandlers.remove(old);
		if (sf != null)
			sf.cancel(cx);
	}

}
