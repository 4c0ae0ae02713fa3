package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.IOException;
import java.io.StringWriter;

import org.rallavan.ziwsh.intf.DispatchingTraverser;
import org.rallavan.ziwsh.intf.JsonSender;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.WrappedException;

/**
 * Writes one call as an "invoke" message: the arguments marshalled into it make up "args", and
 * dispatch closes the message and sends it.
 */
public class JsonMarshallerDispatcher extends JsonListMarshaller implements DispatchingTraverser {
	private final StringWriter sw;
	private final JsonSender sender;

	public JsonMarshallerDispatcher(JsonFactory jf, StringWriter sw, ZiwshBroker broker, JsonSender sender, String clz, String method) throws IOException {
		// The argument list itself is never the target of a cycle, so it takes no name.
		super(jf.createGenerator(sw), broker, new CollectingState(), null);
		this.sw = sw;
		this.sender = sender;
		gen.writeStartObject();
		gen.writeStringField("action", "invoke");
		gen.writeStringField("contract", clz);
		gen.writeStringField("method", method);
		gen.writeFieldName("args");
		gen.writeStartArray();
	}

	@Override
	public Object dispatch() {
		try {
			gen.writeEndArray();
			gen.writeEndObject();
			gen.close();
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
		sender.send(sw.toString());
		return null;
	}
}
