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

	public JVMEntityReference(FLEvalContext cx, String type, String id) {
		super(cx, "_rallavan.EntityReference");
		set("type", type);
		set("refersTo", id);
	}

	@Override
	public ZiId refersTo() {
		return ZiIdURI.fromString((String) get("refersTo"));
	}
}
