/*
 * Writes a JSON map as object keys on a shared generator. key writes each key, complete closes the
 * object, and IOExceptions are rethrown unchecked. The value that collectingAs reports is drawn
 * once from the collection state when the instance is built.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.WrappedException;

public class JsonMapMarshaller extends JsonMarshaller {
	private final Object cas;

	public JsonMapMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectionState state) {
		super(gen, broker, state);
		cas = state.nextName();
	}
	
	@Override
	public Object collectingAs() {
		return cas;
	}

	@Override
	public void key(String key) {
		try {
			gen.writeFieldName(key);
		} catch (IOException e) {
			throw WrappedException.wrap(e);
		}
	}
	
	@Override
	public void string(String fld) {
		super.string(fld);
	}

	@Override
	public void complete() {
		try {
			gen.writeEndObject();
		} catch (IOException e) {
			throw WrappedException.wrap(e);
		}
	}
}
