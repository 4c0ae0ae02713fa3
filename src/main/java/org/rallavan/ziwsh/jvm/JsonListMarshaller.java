/*
 * Closes a JSON array on a shared generator and reports a name for the list being collected. The
 * three-argument constructor draws that name from the collection state; the four-argument one
 * accepts any name, including null.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonGenerator;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.NotImplementedException;
import org.pelmeren.exceptions.WrappedException;

public class JsonListMarshaller extends JsonMarshaller {
	private final Object cas;

	public JsonListMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectionState state) {
		// Draws a fresh name from the state, exactly as the map and fields marshallers do.
		this(gen, broker, state, state.nextName());
	}
	
	public JsonListMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectionState state, Object cas) {
		super(gen, broker, state);
		this.cas = cas;
	}

	@Override
	public Object collectingAs() {
		// A null name can only come from the four-argument constructor, and asking for it throws.
		if (cas == null)
			throw new NotImplementedException("The arg list itself should not be circular");
		else
			return cas;
	}

	@Override
	public void complete() {
		try {
			gen.writeEndArray();
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
