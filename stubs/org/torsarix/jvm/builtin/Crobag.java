// Stand-in for the FL runtime's crobag (it cannot be had here): entries in key order, shown on the
// card it is attached to. Only the members the project calls; it travels between brokers as a
// wireable whose "entries" hold each value as a string or as a wireable.
package org.torsarix.jvm.builtin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.pelmeren.exceptions.NotImplementedException;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Wireable;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.container.UpdatesDisplay;

import com.fasterxml.jackson.core.JsonGenerator;

public class Crobag implements Iterable<CroEntry>, Wireable {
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
		return new ArrayList<>(entries.values()).iterator();
	}

	@Override
	public synchronized void jsonFields(JsonGenerator gen) throws IOException {
		gen.writeObjectFieldStart("entries");
		for (CroEntry ce : entries.values()) {
			if (ce.val instanceof Wireable) {
				gen.writeObjectFieldStart(ce.key);
				gen.writeStringField("_clz", "_wireable");
				gen.writeStringField("_class", ce.val.getClass().getName());
				((Wireable) ce.val).jsonFields(gen);
				gen.writeEndObject();
			} else if (ce.val instanceof String)
				gen.writeStringField(ce.key, (String) ce.val);
			else
				throw new NotImplementedException("crobag value " + ce.val);
		}
		gen.writeEndObject();
	}

	@SuppressWarnings("unchecked")
	public static Crobag fromWire(EvalContext cx, Map<String, Object> fields) throws ClassNotFoundException {
		Crobag ret = new Crobag();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) fields.get("entries")).entrySet()) {
			Object v = e.getValue();
			if (v instanceof Map)
				v = cx.fromWire(cx.getLoader(), null, (Map<String, Object>) v);
			ret.entries.put(e.getKey(), new CroEntry(e.getKey(), v));
		}
		return ret;
	}
}
