/*
 * Converts JSON into calls on a MarshallingTraverser in two stages. First, the static readObject
 * and readList consume Jackson tokens into trees of TreeMap, ArrayList, Boolean, String, Long,
 * Double and null. Then unmarshal walks such a tree. Inside unmarshalMap, a map is read by its
 * marker keys: "_cycle" is a back-reference, a missing "_clz" means a plain map, a "_clz" starting
 * with an underscore means a special type, and any other "_clz" is a class loaded through
 * classLoader that must be a FieldsContainerWrapper. Values that are neither maps nor lists go to
 * an ObjectMarshaller.
 */
package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.FieldsMarshaller;
import org.rallavan.ziwsh.intf.MarshallingTraverser;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.pelmeren.exceptions.NotImplementedException;

public class JsonExtractor {
	private static final Logger logger = LoggerFactory.getLogger("ZiWSH");
	private final ClassLoader classLoader;
	private final boolean everything;

	/**
	 * Expects the parser just past START_OBJECT and returns once the matching END_OBJECT is
	 * consumed. Keys come back sorted, and for a duplicate key the last value wins.
	 */
	public static Map<String, Object> readObject(JsonParser jp) throws IOException {
		Map<String, Object> curr = new TreeMap<>();
		JsonToken tok;
		while ((tok = jp.nextToken()) != JsonToken.END_OBJECT) {
			if (tok != JsonToken.FIELD_NAME)
				throw new RuntimeException("Should have been a field name");
			String afn = jp.getCurrentName();
			tok = jp.nextToken();
			switch (tok) {
			case VALUE_NULL:
				curr.put(afn, null);
				break;
			case VALUE_TRUE:
				curr.put(afn, true);
				break;
			case VALUE_FALSE:
				curr.put(afn, false);
				break;
			case VALUE_STRING:
				curr.put(afn, jp.getText());
				break;
			case VALUE_NUMBER_INT:
				// Integers are kept as Long and floats as Double, as readList keeps them.
				curr.put(afn, jp.getLongValue());
				break;
			case VALUE_NUMBER_FLOAT:
				curr.put(afn, jp.getDoubleValue());
				break;
			case START_OBJECT:
				curr.put(afn, readObject(jp));
				break;
			case START_ARRAY:
				curr.put(afn, readList(jp));
				break;
			default:
				throw new NotImplementedException("can't handle " + tok);
			}
		}
		return curr;
	}


	/**
	 * Expects the parser just past START_ARRAY.
	 */
	public static List<Object> readList(JsonParser jp) throws IOException {
		List<Object> ret = new ArrayList<>();
		JsonToken tok;
		while ((tok = jp.nextToken()) != JsonToken.END_ARRAY) {
			switch (tok) {
			case VALUE_NULL:
				ret.add(null);
				break;
			case VALUE_TRUE:
				ret.add(true);
				break;
			case VALUE_FALSE:
				ret.add(false);
				break;
			case VALUE_STRING:
				ret.add(jp.getText());
				break;
			case VALUE_NUMBER_INT:
				ret.add(jp.getLongValue());
				break;
			case VALUE_NUMBER_FLOAT:
				ret.add(jp.getDoubleValue());
				break;
			case START_OBJECT:
				ret.add(readObject(jp));
				break;
			case START_ARRAY:
				ret.add(readList(jp));
				break;
			default:
				throw new RuntimeException("unhandled arg tok " + tok);
			}
		}
		return ret;
	}

	public JsonExtractor(ClassLoader classLoader, boolean everything) {
		this.classLoader = classLoader;
		this.everything = everything;
	}

	/**
	 * Maps and lists are walked here; any other value, including null, is handed to an
	 * ObjectMarshaller.
	 */
	public void unmarshal(EvalContext cx, MarshallingTraverser ux, Object a) throws ClassNotFoundException {
		if (a instanceof Map)
			unmarshalMap(cx, ux, (Map<String,Object>)a);
		else if (a instanceof List)
			unmarshalList(cx, ux, (List<Object>)a);
		else {
			ObjectMarshaller om = new ObjectMarshaller(ux, false);
			om.marshal(cx, a);
		}
	}

	private void unmarshalMap(EvalContext cx, MarshallingTraverser ux, Map<String, Object> m) throws ClassNotFoundException {
		// "_cycle" takes precedence over every other key in the map.
		if (m.containsKey("_cycle")) {
			ux.handleCycle(m.get("_cycle"));
			return;
		}
		String clzName = (String) m.get("_clz");
		if (clzName == null) {
			// The plain map is named to the parent via unpack before its entries are written, and
			// entries go out in sorted key order.
			MarshallingTraverser um = ux.beginMap();
			ux.unpack(um.collectingAs());
			for (Map.Entry<String, Object> e : m.entrySet()) {
				um.key(e.getKey());
				unmarshal(cx, um, e.getValue());
			}
			um.complete();
			return;
		}
		if (clzName.startsWith("_")) {
			handleSpecialClass(cx, ux, clzName, m);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends FieldsContainerWrapper> clz;
		Class<?> loaded;
		try {
			// Passing false loads the class without running its static initializers.
			loaded = Class.forName(clzName, false, classLoader);
		} catch (ClassNotFoundException ex) {
			// An unknown class is logged and the object is skipped, so the traverser receives no
			// call for it.
			logger.error("Looking on " + classLoader, ex);
			return;
		}
		if (!FieldsContainerWrapper.class.isAssignableFrom(loaded)) {
			logger.error("Class " + clzName + " is not a " + FieldsContainerWrapper.class.getName());
			return;
		}
		clz = loaded.asSubclass(FieldsContainerWrapper.class);
		FieldsMarshaller fm = ux.beginFields(clz);
		ux.unpack(fm.collectingAs());
		for (Map.Entry<String, Object> e : m.entrySet()) {
			// Unless everything is set, underscore keys other than _id, _type, _version and _clz
			// are dropped. For example, "_hidden" is skipped but "_id" is kept.
			if (!everything && e.getKey().startsWith("_") && !e.getKey().equals("_id") && !e.getKey().equals("_type") && !e.getKey().equals("_version") && !e.getKey().equals("_clz"))
				continue;
			fm.field(e.getKey());
			Object v = e.getValue();
			// Order matters: null falls into string(null), and a Long is narrowed only when it
			// fits. For example, 5 becomes integer(5), while 3000000000 fails the intValue check
			// and goes to longint.
			if (v instanceof Boolean)
				fm.bool((Boolean)v);
			else if (v == null || v instanceof String)
				fm.string((String)v);
			else if (v instanceof Double)
				fm.real((Double)v);
			else if (v instanceof Long && ((Long)v).intValue() != (Long)v)
				fm.longint((Long)v);
			else if (v instanceof Long)
				fm.integer((int)((Long)v).longValue());
			else if (v instanceof Map)
				unmarshalMap(cx, fm, (Map<String, Object>) v);
			else if (v instanceof List)
				unmarshalList(cx, fm, (List<Object>)v);
			else
				throw new NotImplementedException(v.getClass().toString());
		}
		fm.complete();
	}

	private void handleSpecialClass(EvalContext cx, MarshallingTraverser ux, String clzName, Map<String, Object> m) throws ClassNotFoundException {
		switch (clzName) {
		case "_javaDate": {
			// readObject stores numbers as Long, so the cast unboxes it; a missing "mstime" throws
			// NullPointerException.
			long d = (long) m.get("mstime");
			ux.date(new Date(d));
			break;
		}
		case "_wireable": {
			@SuppressWarnings("resource")
			OMWrapper omw = new OMWrapper(ux);
			ux.wireable(cx, omw, cx.fromWire(classLoader, omw, m));
			break;
		}
		default:
			throw new NotImplementedException("There is no special case for " + clzName);
		}
	}

	/**
	 * Adapts this extractor to ObjectMarshalling. Both marshal overloads unmarshal into a
	 * traverser, either the bound one or the one passed in.
	 */
	public class OMWrapper implements ObjectMarshalling {
		private final MarshallingTraverser ux;

		public OMWrapper(MarshallingTraverser ux) {
			this.ux = ux;
		}

		public CollectionState state() {
			return ux.state();
		}

		public void marshal(EvalContext cx, Object o) throws ClassNotFoundException {
			JsonExtractor.this.unmarshal(cx, ux, o);
		}

		@Override
		public void marshal(EvalContext cx, MarshallingTraverser ux, Object o) throws ClassNotFoundException {
			JsonExtractor.this.unmarshal(cx, ux, o);
		}
	}

	private void unmarshalList(EvalContext cx, MarshallingTraverser ux, List a) throws ClassNotFoundException {
		// The new list is named to the parent via unpack before its elements are added, then
		// closed with complete.
		MarshallingTraverser lm = ux.beginList();
		ux.unpack(lm.collectingAs());
		for (Object o : a) {
			unmarshal(cx, lm, o);
		}
		lm.complete();
	}

}
