/*
 * Reads an arena record through its field container. ziid turns the stored id into a ZiIdURI, and
 * bench looks a name up in the benches map and wraps the id it names.
 */
package org.rallavan.core.fl;

import java.util.Map;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.intf.ZiId;

/**
 * An arena: its benches are kept by name in "benches", each naming the id of the bench.
 */
public class JVMArena extends JVMFieldsContainerWrapper implements Arena {

	public JVMArena(FLEvalContext cx) {
		super(cx, "_rallavan.Arena");
	}

	@Override
	public ZiId ziid() {
		// An arena not yet given an id has no ziid.
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public Bench bench(String name) {
		@SuppressWarnings("unchecked")
		Map<String, String> benches = (Map<String, String>) get("benches");
		// An unknown name, or an arena with no benches map, gives null.
		if (benches == null || !benches.containsKey(name))
			return null;
		ZiId bench = ZiIdURI.fromString(benches.get(name));
		// The bench is a lambda for Bench's single method, returning the id parsed above.
		return () -> bench;
	}

	@Override
	public String toString() {
		return "Arena[" + id() + "]";
	}
}
