/*
 * Stores a reference as two string fields, type and refersTo. The _field_ accessors return them as
 * stored, while refersTo parses the stored id into a ZiIdURI.
 */
package org.rallavan.core.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.EntityReference;
import org.rallavan.intf.ZiId;

/**
 * A reference to an entity of the named type, by its id.
 */
public class JVMEntityReference extends JVMFieldsContainerWrapper implements EntityReference {

	public JVMEntityReference(FLEvalContext cx) {
		super(cx, "_rallavan.EntityReference");
	}

	/**
	 * The id is kept as text and parsed only when refersTo is called.
	 */
	public JVMEntityReference(FLEvalContext cx, String type, String id) {
		this(cx);
		set("type", type);
		set("refersTo", id);
	}

	public Object _field_refersTo(FLEvalContext cx, Object[] args) {
		return get("refersTo");
	}

	public Object _field_type(FLEvalContext cx, Object[] args) {
		return get("type");
	}

	@Override
	public ZiId refersTo() {
		return ZiIdURI.fromString((String) get("refersTo"));
	}
}
