// Stand-in for the FL compiler's error collector: the messages recorded during a compile.
package org.torsarix.flas.errors;

import java.util.ArrayList;
import java.util.List;

public class ErrorResult {
	private final List<String> messages = new ArrayList<>();

	public void message(String msg) {
		messages.add(msg);
	}

	public boolean hasErrors() {
		return !messages.isEmpty();
	}

	public String singleString() {
		return String.join("\n", messages);
	}
}
