// Stand-in for the FL runtime's crobag (it cannot be had here): entries in key order, shown on the
// card it is attached to. Only the members the project calls.
package org.torsarix.jvm.builtin;

import java.util.Iterator;
import java.util.TreeMap;

import org.pelmeren.exceptions.NotImplementedException;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.container.UpdatesDisplay;

public class Crobag implements Iterable<CroEntry> {
	private final TreeMap<String, CroEntry> entries = new TreeMap<>();
	private UpdatesDisplay card;

	public void _attachTo(UpdatesDisplay card) {
		this.card = card;
	}

	// args: key, value; a new key is added, an old one takes the value; no messages follow
	public Object insert(FLEvalContext cx, Object[] args) {
		_change(cx, "put", (String) args[0], null, args[1]);
		return null;
	}

	public synchronized void _change(FLEvalContext cx, String op, String key, Object at, Object val) {
		if (!"put".equals(op))
			throw new NotImplementedException("crobag change " + op);
		entries.computeIfAbsent(key, k -> new CroEntry(k, null)).val = val;
	}

	@Override
	public synchronized Iterator<CroEntry> iterator() {
		return new java.util.ArrayList<>(entries.values()).iterator();
	}
}
