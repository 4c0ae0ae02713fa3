/*
 * Writes one object's fields to a shared Jackson generator. field writes a field name and complete
 * closes the object, with IOExceptions rethrown unchecked. The value that collectingAs reports is
 * taken from the collection state once, at construction.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.FieldsMarshaller;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.WrappedException;

public class JsonFieldsMarshaller extends JsonMarshaller implements FieldsMarshaller {
	private final Object cas;

	public JsonFieldsMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectionState state) {
		super(gen, broker, state);
		// nextName is called once here, so each instance keeps its own name for its whole life.
		cas = state.nextName();
	}
	
	@Override
	public Object collectingAs() {
		return cas;
	}

	@Override
	public void field(String fld) {
		try {
			gen.writeFieldName(fld);
		} catch (IOException e) {
			throw WrappedException.wrap(e);
		}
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
