package org.rallavan.ziwsh.jvm;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.FieldsMarshaller;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.MarshallingTraverser;
import org.rallavan.ziwsh.intf.Wireable;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.exceptions.WrappedException;

/**
 * Rebuilds the values it is given as Java objects, collected in ret; the public constructor puts
 * the context first, so ret can be the arguments of a call. Lists, maps and objects are new
 * copies; each is remembered in the state under the next name, in the order the marshalling side
 * drew them, so a {"_cycle":name} finds it again.
 */
public class UnmarshalTraverser implements MarshallingTraverser {
	protected final EvalContext cx;
	protected final CollectionState state;
	protected final List<Object> ret;

	public UnmarshalTraverser(EvalContext cx, CollectionState state) {
		this(cx, state, new ArrayList<>());
		ret.add(cx);
	}

	protected UnmarshalTraverser(EvalContext cx, CollectionState state, List<Object> into) {
		this.cx = cx;
		this.state = state;
		this.ret = into;
	}

	protected void collect(Object o) {
		ret.add(o);
	}

	@Override
	public void integer(Integer i) {
		collect(i);
	}

	@Override
	public void longint(Long i) {
		collect(i);
	}

	@Override
	public void string(String s) {
		collect(s);
	}

	@Override
	public void bool(Boolean b) {
		collect(b);
	}

	@Override
	public void real(double d) {
		collect(d);
	}

	@Override
	public void date(Date d) {
		collect(d);
	}

	@Override
	public void wireable(Wireable w) {
		collect(w);
	}

	@Override
	public FieldsMarshaller beginFields(Class<? extends FieldsContainerWrapper> clz) {
		FieldsContainerWrapper obj = create(clz);
		collect(obj);
		return new FieldsTraverser(cx, state, obj);
	}

	/**
	 * Generated classes take the evaluation context; others need a no-argument constructor.
	 */
	private FieldsContainerWrapper create(Class<? extends FieldsContainerWrapper> clz) {
		try {
			for (Constructor<?> c : clz.getConstructors()) {
				if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(cx))
					return (FieldsContainerWrapper) c.newInstance(cx);
			}
			return clz.getConstructor().newInstance();
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public MarshallingTraverser beginList() {
		List<Object> l = new ArrayList<>();
		collect(l);
		return new ListTraverser(cx, state, l);
	}

	@Override
	public MarshallingTraverser beginMap() {
		Map<String, Object> m = new TreeMap<>();
		collect(m);
		return new MapTraverser(cx, state, m);
	}

	@Override
	public CollectionState state() {
		return state;
	}

	/**
	 * Given a name from the wire, or an object already copied, collects what it stands for.
	 */
	@Override
	public boolean handleCycle(Object elt) {
		if (!state.has(elt)) {
			if (elt instanceof String)
				throw new CantHappenException("there is no collection named " + elt);
			return false;
		}
		collect(state.get(elt));
		return true;
	}

	@Override
	public void circle(Object elt, Object enc) {
		state.circle(elt, enc);
	}

	@Override
	public Object collectingAs() {
		return ret;
	}

	@Override
	public void unpack(Object obj) {
		state.circle(state.nextName(), obj);
	}

	@Override
	public void handler(IdempotentHandler ih) {
		collect(ih);
	}

	@Override
	public void complete() {
	}

	private static class MapTraverser extends UnmarshalTraverser {
		private final Map<String, Object> map;
		private String key;

		public MapTraverser(EvalContext cx, CollectionState state, Map<String, Object> map) {
			super(cx, state, null);
			this.map = map;
		}

		@Override
		public void key(String key) {
			this.key = key;
		}

		@Override
		protected void collect(Object o) {
			map.put(key, o);
		}

		@Override
		public Object collectingAs() {
			return map;
		}
	}

	private static class FieldsTraverser extends UnmarshalTraverser implements FieldsMarshaller {
		private final FieldsContainerWrapper obj;
		private String field;

		public FieldsTraverser(EvalContext cx, CollectionState state, FieldsContainerWrapper obj) {
			super(cx, state, null);
			this.obj = obj;
		}

		@Override
		public void field(String fld) {
			this.field = fld;
		}

		/**
		 * _clz is the class the object was made from, not one of its fields.
		 */
		@Override
		protected void collect(Object o) {
			if (!"_clz".equals(field))
				obj.set(field, o);
		}

		@Override
		public Object collectingAs() {
			return obj;
		}
	}
}
