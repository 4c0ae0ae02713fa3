// Stand-in for the FL runtime's builtin TypeOf, which cannot be had here: a type named as a value.
package org.torsarix.jvm.builtin;

public class TypeOf {
	private final String name;

	public TypeOf(Class<?> clz) {
		this.name = clz.getName();
	}

	public String typeName() {
		return name;
	}

	@Override
	public String toString() {
		return "TypeOf[" + name + "]";
	}
}
