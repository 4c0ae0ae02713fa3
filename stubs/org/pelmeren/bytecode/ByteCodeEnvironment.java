// Stand-in for the FL compiler's set of generated classes (the compiler, a stand-in too, makes them).
package org.pelmeren.bytecode;

import java.util.ArrayList;
import java.util.List;

public class ByteCodeEnvironment {
	private final List<ByteCodeCreator> classes = new ArrayList<>();

	public ByteCodeCreator newClass(String name) {
		ByteCodeCreator ret = new ByteCodeCreator(name);
		classes.add(ret);
		return ret;
	}

	public List<ByteCodeCreator> all() {
		return classes;
	}
}
