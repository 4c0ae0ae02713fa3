// Stand-in for the FL runtime's builtin TypeOf, which cannot be had here: a type named as a value,
// which travels by its name.
package org.torsarix.jvm.builtin;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Wireable;

public class TypeOf implements Wireable {
	private final String name;

	public TypeOf(Class<?> clz) {
		this(clz.getName());
	}

	private TypeOf(String name) {
		this.name = name;
	}

	public String typeName() {
		return name;
	}

	@Override
	public void jsonFields(JsonGenerator gen) throws IOException {
		gen.writeStringField("name", name);
	}

	public static TypeOf fromWire(EvalContext cx, Map<String, Object> args) {
		return new TypeOf((String) args.get("name"));
	}

	@Override
	public String toString() {
		return "TypeOf[" + name + "]";
	}
}
