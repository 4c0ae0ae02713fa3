/*
 * Gathers the parts of one incoming message through setter calls (action, contract, method, idem
 * key, arguments and an optional reply handler), then acts on them once in invoke. invoke picks a
 * path from action: "greetings" replies with a connected message, "connected" notifies a
 * web-client responder, "invoke" feeds the args into the service the broker has for contract, and
 * "idem" delivers the args to the handler the broker holds for the idem key. All setters must run
 * before invoke. Because args only grows, each instance serves a single message.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.DispatchingTraverser;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.JsonSender;
import org.rallavan.ziwsh.intf.NamedIdempotentHandler;
import org.rallavan.ziwsh.intf.NamedJsonSender;
import org.rallavan.ziwsh.intf.Unmarshaller;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.CantHappenException;

public class InvokingState {
	private static final Logger logger = LoggerFactory.getLogger("Broker");
	private final HandlerCreator creator;
	private final ZiwshBroker broker;
	private final ClassLoader classLoader;
	private final WSResponder replyTo;
	private final Dispatcher dispatcher;
	/**
	 * Each of these stays null if the message had no such field.
	 */
	private String action;
	private String contract;
	protected String meth;
	/**
	 * Set only when an argument carried a handler descriptor, so it may still be null when the
	 * call is dispatched.
	 */
	private IdempotentHandler ih;
	private final List<Object> args = new ArrayList<>();
	private String idem;

	public InvokingState(ZiwshBroker broker, ClassLoader classLoader, WSResponder replyTo, Dispatcher dispatcher,
			HandlerCreator creator) {
		this.broker = broker;
		this.classLoader = classLoader;
		// replyTo is used by the "greetings" reply and by handler creation, so a null is rejected
		// up front.
		if (replyTo == null)
			throw new CantHappenException("provided null replyTo");
		this.replyTo = replyTo;
		this.dispatcher = dispatcher;
		this.creator = creator;
	}

	public void action(String text) {
		this.action = text;
	}

	public void idem(String text) {
		this.idem = text;
	}

	public void contract(String text) {
		this.contract = text;
	}

	public void method(String text) {
		this.meth = text;
	}

	public void arg(Object a) {
		args.add(a);
	}

	/**
	 * When the sender has a name, the id is made unique per sender by prefixing it. For example,
	 * sender "ws1" and ihid "7" give "ws1#7", which becomes the id the handler is bound to.
	 */
	public void handler(JsonFactory jf, String ihclz, JsonSender replyTo, String ihid) throws ClassNotFoundException {
		if (replyTo instanceof NamedJsonSender)
			ihid = ((NamedJsonSender)replyTo).name() + "#" + ihid;
		ih = getHandler(jf, ihclz, ihid);
	}

	public void invoke(EvalContext cx) throws ClassNotFoundException {
		// A switch on a null String throws NullPointerException, so a message without "action"
		// fails here.
		switch (action) {
		case "greetings":
			replyTo.send("{\"action\":\"connected\"}");
			break;
		case "connected":
			if (replyTo instanceof ZiwshWebClient)
				((ZiwshWebClient)replyTo).onConnectionAccepted();
			break;
		case "invoke":
			handleInvoke(cx);
			break;
		case "idem":
			handleIdem(cx);
			break;
		default:
			throw new RuntimeException("Cannot handle " + action);
		}
	}

	private void handleInvoke(EvalContext cx) throws ClassNotFoundException {
		// A null unmarshaller means no service is registered for this contract.
		Unmarshaller um = broker.unmarshalTo(contract);
		if (um == null) {
			logger.warn("invoking " + contract + ":" + meth + ": there is no registered service for " + contract);
			// The handler supplied among the args, if any, is told. A named wrapper is unwrapped so
			// the failure reaches the inner handler.
			IdempotentHandler aih = ih;
			if (ih instanceof NamedIdempotentHandler)
				aih = ((NamedIdempotentHandler)ih).handler();
			if (aih != null)
				aih.failure(cx, "there is no service for " + contract + ":" + meth);
			return;
		}
		// The steps run in a fixed order: open the call, unmarshal each arg in received order,
		// attach the handler, then dispatch.
		DispatchingTraverser dispatcher = um.begin(cx, contract, meth);
		JsonExtractor ex = new JsonExtractor(classLoader, false);
		for (Object a : args)
			ex.unmarshal(cx, dispatcher, a);
		// The named wrapper is stripped so the service sees the inner handler; a null ih is passed
		// on as null.
		if (ih instanceof NamedIdempotentHandler)
			dispatcher.handler(((NamedIdempotentHandler)ih).handler());
		else
			dispatcher.handler(ih);
		dispatcher.dispatch();
	}

	private void handleIdem(EvalContext cx) throws ClassNotFoundException {
		// This local shadows the field: the reply goes to the handler the broker holds under the
		// idem key, not one from this message.
		IdempotentHandler ih = broker.currentIdem(idem);
		RespondingTraverser rt = new RespondingTraverser(ih, meth, cx, new CollectingState(), dispatcher);
		ObjectMarshaller om = new ObjectMarshaller(rt, false);
		for (Object a : args)
			om.marshal(cx, a);
		// success and failure go straight to the handler. Any other method also gets a
		// LoggingIdempotentHandler attached as the handler for its own reply.
		if (!"success".equals(meth) && !"failure".equals(meth))
			rt.handler(new LoggingIdempotentHandler());
		rt.dispatch();
	}

	private IdempotentHandler getHandler(JsonFactory jf, String ihclz, String ihid) throws ClassNotFoundException {
		logger.info("Creating ZiWSH handler for " + ihclz);
		// Wraps the created handler with a null name and binds the id, which may already carry the
		// sender prefix from handler().
		return new IdempotentHandlerWithName(creator.createZiwshHandler(replyTo, ihclz, ihid), null).bindIhid(ihid);
	}

}
