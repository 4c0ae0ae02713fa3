package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.FieldsMarshaller;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.MarshallingTraverser;
import org.rallavan.ziwsh.intf.Wireable;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.WrappedException;

/**
 * Writes the values it is given to a JSON generator, in the forms JsonExtractor reads back:
 * objects carry their class in _clz, dates and wireables use the special classes _javaDate and
 * _wireable, a collection met again is {"_cycle":name} and a handler is {"_ihid","_ihclz"}.
 */
public abstract class JsonMarshaller implements MarshallingTraverser {
	protected final JsonGenerator gen;
	protected final ZiwshBroker broker;
	protected final CollectionState state;

	public JsonMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectionState state) {
		this.gen = gen;
		this.broker = broker;
		this.state = state;
	}

	private interface Writer {
		void write() throws Exception;
	}

	private void write(Writer w) {
		try {
			w.write();
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public void integer(Integer i) {
		write(() -> gen.writeNumber(i));
	}

	@Override
	public void longint(Long i) {
		write(() -> gen.writeNumber(i));
	}

	@Override
	public void string(String s) {
		write(() -> gen.writeString(s));
	}

	@Override
	public void bool(Boolean b) {
		write(() -> gen.writeBoolean(b));
	}

	@Override
	public void real(double d) {
		write(() -> gen.writeNumber(d));
	}

	@Override
	public void date(Date d) {
		write(() -> {
			gen.writeStartObject();
			gen.writeStringField("_clz", "_javaDate");
			gen.writeNumberField("mstime", d.getTime());
			gen.writeEndObject();
		});
	}

	@Override
	public void wireable(Wireable w) {
		write(() -> {
			gen.writeStartObject();
			gen.writeStringField("_clz", "_wireable");
			gen.writeStringField("_class", w.getClass().getName());
			w.jsonFields(gen);
			gen.writeEndObject();
		});
	}

	@Override
	public FieldsMarshaller beginFields(Class<? extends FieldsContainerWrapper> clz) {
		write(() -> {
			gen.writeStartObject();
			gen.writeStringField("_clz", clz.getName());
		});
		return new JsonFieldsMarshaller(gen, broker, state);
	}

	@Override
	public MarshallingTraverser beginList() {
		write(() -> gen.writeStartArray());
		return new JsonListMarshaller(gen, broker, state);
	}

	@Override
	public MarshallingTraverser beginMap() {
		write(() -> gen.writeStartObject());
		return new JsonMapMarshaller(gen, broker, state);
	}

	@Override
	public CollectionState state() {
		return state;
	}

	@Override
	public boolean handleCycle(Object elt) {
		if (!state.has(elt))
			return false;
		write(() -> {
			gen.writeStartObject();
			gen.writeStringField("_cycle", (String) state.get(elt));
			gen.writeEndObject();
		});
		return true;
	}

	@Override
	public void circle(Object elt, Object enc) {
		state.circle(elt, enc);
	}

	/**
	 * A collection replayed from parsed JSON has no object of its own to remember.
	 */
	@Override
	public void unpack(Object obj) {
	}

	@Override
	public void handler(IdempotentHandler ih) {
		String ihid = broker.uniqueHandler(ih);
		write(() -> {
			gen.writeStartObject();
			gen.writeStringField("_ihid", ihid);
			gen.writeStringField("_ihclz", handlerInterface(ih.getClass()).getName());
			gen.writeEndObject();
		});
	}

	/**
	 * The most specific IdempotentHandler interface the handler implements, the one the far side
	 * builds its proxy from.
	 */
	static Class<?> handlerInterface(Class<?> clz) {
		Class<?> best = IdempotentHandler.class;
		for (Class<?> i : handlerInterfaces(clz))
			if (best.isAssignableFrom(i))
				best = i;
		return best;
	}

	/**
	 * The IdempotentHandler interfaces that the class and its superclasses implement.
	 */
	static Set<Class<?>> handlerInterfaces(Class<?> clz) {
		Set<Class<?>> intfs = new LinkedHashSet<>();
		for (Class<?> c = clz; c != null; c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
				if (IdempotentHandler.class.isAssignableFrom(i))
					intfs.add(i);
		return intfs;
	}
}
