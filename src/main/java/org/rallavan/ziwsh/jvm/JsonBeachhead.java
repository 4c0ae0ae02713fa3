/*
 * Implements a Beachhead over JSON text. Outgoing calls start as a JsonMarshallerDispatcher
 * writing to the sender. Incoming messages are parsed in dispatch into an InvokingState, which is
 * then invoked. Scalar args pass through directly, while objects and arrays are first read into
 * maps and lists by JsonExtractor and then unmarshalled through a ListTraverser. Objects holding
 * "_ihid" are handler descriptors: they are remembered in handlers for makeHandler and attached to
 * the InvokingState instead of becoming args.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.DispatchingTraverser;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.EvalContextFactory;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.JsonSender;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.exceptions.NotImplementedException;
import org.pelmeren.exceptions.WrappedException;

public class JsonBeachhead implements Beachhead {
	private static final Logger logger = LoggerFactory.getLogger("ZiWSH");
	private final EvalContextFactory factory;
	private final String name;
	protected final JsonSender sender;
	protected final ZiwshBroker broker;
	protected final ClassLoader classLoader;
	protected final JsonFactory jf = new JsonFactory();
	private final HandlerCreator creator;
	/**
	 * Maps ihid to handler class name. A repeated ihid overwrites the earlier class, and an
	 * unknown ihid yields null in makeHandler.
	 */
	private final Map<String, String> handlers = new TreeMap<>();

	public JsonBeachhead(WebSocketFinder wsf, EvalContextFactory factory, String name, JsonSender sender, ZiwshBroker broker, HandlerNameProvider nameProvider) {
		// Defaults the class loader to the broker's.
		this(wsf, factory, name, sender, broker, nameProvider, broker.getClassLoader());
	}
		
	public JsonBeachhead(WebSocketFinder wsf, EvalContextFactory factory, String name, JsonSender sender, ZiwshBroker broker, HandlerNameProvider nameProvider, ClassLoader loader) {
		if (loader == null)
			throw new CantHappenException("null loader provided");
		this.factory = factory;
		this.name = name;
		this.sender = sender;
		this.broker = broker;
		this.classLoader = loader;
		this.creator = new HandlerCreator(wsf, broker.getDispatcher(), broker, classLoader, nameProvider);
		logger.info("created beachhead " + name + " with sender " + sender);
	}

	@Override
	public Object service() {
		throw new NotImplementedException();
	}
	
	@Override
	public boolean isConnected() {
		// Senders other than a web client are always reported as connected.
		if (sender instanceof ZiwshWebClient)
			return ((ZiwshWebClient)sender).isOpen();
		else
			return true;
	}
	
	@Override
	public void close() {
		// For other senders close does nothing. A web client is disconnected first, then told it
		// closed.
		if (sender instanceof ZiwshWebClient) {
			((ZiwshWebClient)sender).disconnect();
			((ZiwshWebClient)sender).onClose();
		}
	}

	@Override
	public DispatchingTraverser begin(EvalContext cx, String clz, String method) {
		try {
			// Each call gets its own buffer.
			StringWriter sw = new StringWriter();
			return new JsonMarshallerDispatcher(jf, sw, broker, sender, clz, method);
		} catch (Exception ex) {
			// Checked exceptions leave as unchecked ones, since begin declares none.
			throw WrappedException.wrap(ex);
		}
	}

	public DispatchingTraverser begin(EvalContext cx, Class<?> clz, String method) {
		return begin(cx, clz.getName(), method);
	}
	
	@Override
	public DispatchingTraverser begin(EvalContext cx, Method method) {
		return begin(cx, method.getDeclaringClass().getName(), method.getName());
	}
	
	@Override
	public void dispatch(EvalContext uow, String jo, WSResponder replyTo) {
		// A missing context is replaced by a fresh one from the factory.
		if (uow == null)
			uow = factory.newContext();
		try {
			logger.info("Dispatching on " + name + " with broker " + broker.brokerName() + " and will reply to " + replyTo + ":" + jo);
			
			InvokingState is = new InvokingState(broker, classLoader, replyTo, broker.getDispatcher(), creator);
			JsonParser jp = jf.createParser(jo);
			// Only a top-level object is handled; for example the text "[1]" is printed and
			// dropped.
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				System.out.println("Did not receive an object in " + jo);
				return;
			}
			// A single CollectingState is shared by every object and array arg of this message.
			CollectingState cs = new CollectingState();
			JsonExtractor extractor = new JsonExtractor(uow.getLoader(), false);
			// The loop ends at the first token that is not a field name, which is the END_OBJECT
			// of the top-level object.
			while (jp.nextToken() == JsonToken.FIELD_NAME) {
				String fn = jp.getCurrentName();
				// This advances to the field's value. For "args" that value is START_ARRAY, so the
				// inner loop below starts at the first element.
				JsonToken tok = jp.nextToken();
				switch (fn) {
				case "action":
					is.action(jp.getText());
					break;
				case "contract":
					is.contract(jp.getText());
					break;
				case "method":
					is.method(jp.getText());
					break;
				case "args":
					// Elements are read in order until END_ARRAY, so arg positions follow the
					// array.
					while ((tok = jp.nextToken()) != JsonToken.END_ARRAY) {
						switch (tok) {
						case VALUE_NULL:
							is.arg(null);
							break;
						case VALUE_TRUE:
						case VALUE_FALSE:
							is.arg(jp.getBooleanValue());
							break;
						case VALUE_STRING:
							is.arg(jp.getText());
							break;
						case VALUE_NUMBER_INT:
							// An Integer where it fits, else a Long.
							is.arg(jp.getNumberValue());
							break;
						case VALUE_NUMBER_FLOAT:
							is.arg(jp.getDoubleValue());
							break;
						case START_OBJECT:
						{
							Map<String, Object> curr = JsonExtractor.readObject(jp);
							// For example, {"_ihclz":"a.B","_ihid":"3"} registers handler 3. The
							// continue then moves on to the next array element, so the descriptor
							// never becomes an arg.
							if (curr.containsKey("_ihid")) {
								String ihclz = (String) curr.get("_ihclz");
								String ihid = (String) curr.get("_ihid");
								logger.info(name + " remembering handler " + ihid + " of clz " + ihclz);
								handlers.put(ihid, ihclz);
								is.handler(jf, ihclz, replyTo, ihid);
								continue;
							}
							// Unmarshalling pushes the built value into the ListTraverser, and its
							// first element becomes the arg.
							ListTraverser trav = new ListTraverser(uow, cs);
							extractor.unmarshal(uow, trav, curr);
							// An object that yields nothing (for example, one whose class could
							// not be loaded) is skipped, so the args after it shift down one
							// position.
							if (trav.asList().isEmpty()) {
								logger.error("unpacked object and found nothing from: " + jo + " given " + curr);
								continue;
							}
							is.arg(trav.asList().get(0));
							break;
						}
						case START_ARRAY:
						{
							List<Object> arr = JsonExtractor.readList(jp);
							ListTraverser trav = new ListTraverser(uow, cs);
							extractor.unmarshal(uow, trav, arr);
							is.arg(trav.asList().get(0));
							break;
						}
						default:
							throw new RuntimeException("unhandled arg tok " + tok);
						}
					}
					break;
				case "idem":
					is.idem(jp.getText());
					break;
				default:
					// An unknown field throws. The catch below swallows it, so nothing in the
					// message is invoked.
					throw new RuntimeException("who? " + fn);
				}
			}
			// Runs only after the whole object is read, so the order of fields in the message does
			// not matter.
			is.invoke(uow);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public IdempotentHandler makeHandler(String ihid) throws ClassNotFoundException {
		String ihclz = handlers.get(ihid);
		logger.info("creating handler for " + ihid + " of clz " + ihclz);
		// Casts the sender, so a sender that is not a WSResponder throws ClassCastException.
		return creator.createZiwshHandler((WSResponder) sender, ihclz, ihid);
	}
	
	@Override
	public String toString() {
		return "JsonBeachhead[" + name + ":" + broker.brokerName() + "]";
	}
}
