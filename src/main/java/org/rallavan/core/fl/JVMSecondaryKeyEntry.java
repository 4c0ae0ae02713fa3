package org.rallavan.core.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.intf.ZiId;

/**
 * The record under a secondary key: the id of the entity it points to, in "pointsTo".
 */
public class JVMSecondaryKeyEntry extends JVMFieldsContainerWrapper implements SecondaryKeyEntry {

	public JVMSecondaryKeyEntry(FLEvalContext cx, String pointsTo) {
		super(cx, "_rallavan.SecondaryKeyEntry");
		this.set("pointsTo", pointsTo);
	}

	@Override
	public ZiId pointsTo() {
		return ZiIdURI.fromString((String) get("pointsTo"));
	}
}
