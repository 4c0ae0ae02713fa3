// Stand-in for the FL language runtime's base class of generated data classes (see
// CodePackageVersion), which cannot be had here: the fields live in "state", by name.
package org.torsarix.jvm.fl;

import java.util.Map;
import java.util.TreeMap;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

public class JVMFieldsContainerWrapper implements FieldsContainerWrapper {
	public static class FieldsContainer {
		private final Map<String, Object> fields = new TreeMap<>();

		public synchronized void set(String name, Object value) {
			fields.put(name, value);
		}

		public synchronized Object get(String name) {
			return fields.get(name);
		}

		public synchronized boolean has(String name) {
			return fields.containsKey(name);
		}
	}

	public final FieldsContainer state = new FieldsContainer();

	public JVMFieldsContainerWrapper(FLEvalContext cxt, String type) {
		state.set("_type", type);
	}

	@Override
	public String id() {
		return (String) state.get("_id");
	}

	@Override
	public Object get(String field) {
		return state.get(field);
	}

	@Override
	public void set(String field, Object value) {
		state.set(field, value);
	}

	@Override
	public boolean has(String field) {
		return state.has(field);
	}
}
