/*
 * Backs a proxy for a handler that lives across a websocket. Identity questions such as its name,
 * its dessication, the handler itself and Object methods are answered locally; any other method is
 * streamed as a JSON "idem" message carrying the remote handler id, the method name and the
 * marshalled arguments, sent through the responder, and null is returned to the caller.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.rallavan.ziwsh.intf.Dispatcher;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.JsonSender;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;

public class HandlerInvoker implements InvocationHandler {
	private final Dispatcher dispatcher;
	private final ZiwshBroker broker;
	private final JsonFactory jf;
	private final Class<? extends IdempotentHandler> clz;
	private final String localName;
	private final String remoteName;
	private final WSResponder replyTo;

	public HandlerInvoker(Dispatcher dispatcher, ZiwshBroker broker, JsonFactory jf, Class<? extends IdempotentHandler> clz, String localName, String remoteName, WSResponder replyTo) {
		this.dispatcher = dispatcher;
		this.broker = broker;
		this.jf = jf;
		this.clz = clz;
		this.localName = localName;
		this.remoteName = remoteName;
		this.replyTo = replyTo;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// toString, hashCode, equals, _handlerID, _dessication and handler are answered locally;
		// every other call goes out as an "idem" message and returns null.
		if (method.getName().equals("toString"))
			return "IH[" + localName + "=" + clz + ":" + remoteName + "]";
		// Other Object methods such as equals and hashCode go to the shared ObjectMethods helper.
		if (method.getDeclaringClass() == Object.class)
			return MarshallerProxy.ObjectMethods.invoke(proxy, method, args, null);
		if (method.getName().equals("_handlerID"))
			return localName;
		if (method.getName().equals("_dessication")) {
			// The dessication records this class as impl, which is how HandlerCreator.hydrate
			// knows to rebuild a proxy rather than a local handler.
			DessicatedHandler ret = new DessicatedHandler(localName, clz.getName(), getClass().getName());
			ret.put("_websocket", replyTo.dessicated());
			ret.put("_remoteName", remoteName);
			return ret;
		}
		if (method.getName().equals("handler"))
			return proxy;
		doReply(jf, replyTo, (gen)->{
			// The first argument of a handler method is taken to be the EvalContext used for
			// marshalling.
			EvalContext cx = (EvalContext) args[0];
			gen.writeStartObject();
			gen.writeStringField("action", "idem");
			String ihid = remoteName;
			// Only the part after '#' is sent, so a remote name of "peer#handler_3" goes out as
			// "handler_3".
			if (ihid.indexOf('#') != -1)
				ihid = ihid.substring(ihid.indexOf('#')+1);
			gen.writeStringField("idem", ihid);
			gen.writeStringField("method", method.getName());
			gen.writeFieldName("args");
			gen.writeStartArray();
			// The args list takes no name, as in an invoke message, so the receiver's names line up.
			JsonListMarshaller m = new JsonListMarshaller(gen, broker, new CollectingState(), null);
			dispatcher.marshalArgs(cx, m, args);
			gen.writeEndArray();
			gen.writeEndObject();
		});
		return null;
	}

	private void doReply(JsonFactory jf, JsonSender replyTo, JacksonStreamer streamer) throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createGenerator(sw);
		// The streamer writes the whole message before the generator is closed, which flushes it
		// into the writer ahead of sending.
		streamer.generate(jg);
		jg.close();
		replyTo.send(sw.toString());
	}
}
