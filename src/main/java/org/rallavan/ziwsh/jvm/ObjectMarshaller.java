package org.rallavan.ziwsh.jvm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.FieldsMarshaller;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.MarshallingTraverser;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.Wireable;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.NotImplementedException;

/**
 * Walks a Java value into a MarshallingTraverser: scalars (null goes as a null string), dates,
 * wireables, lists and arrays, maps, FieldsContainerWrapper objects field by field, and handlers.
 * A list, map or object met a second time goes as a cycle. Handlers are passed on wrapped by a
 * BrokerIdemInvoker.
 */
public class ObjectMarshaller implements ObjectMarshalling {
	private final MarshallingTraverser ux;
	/**
	 * As in JsonExtractor: unless everything, fields named with "_" are left out except _id, _type
	 * and _version.
	 */
	private final boolean everything;

	public ObjectMarshaller(MarshallingTraverser ux, boolean everything) {
		this.ux = ux;
		this.everything = everything;
	}

	public void marshal(EvalContext cx, Object o) throws ClassNotFoundException {
		marshal(cx, ux, o);
	}

	@Override
	public void marshal(EvalContext cx, MarshallingTraverser ux, Object o) throws ClassNotFoundException {
		if (o == null || o instanceof String)
			ux.string((String) o);
		else if (o instanceof Boolean)
			ux.bool((Boolean) o);
		else if (o instanceof Long)
			ux.longint((Long) o);
		else if (o instanceof Double || o instanceof Float)
			ux.real(((Number) o).doubleValue());
		else if (o instanceof Number)
			ux.integer(((Number) o).intValue());
		else if (o instanceof Date)
			ux.date((Date) o);
		else if (o instanceof Wireable)
			ux.wireable((Wireable) o);
		else if (o instanceof IdempotentHandler)
			ux.handler(BrokerIdemInvoker.wrap(cx.getBroker(), (IdempotentHandler) o));
		else if (ux.handleCycle(o))
			return;
		else if (o instanceof FieldsContainerWrapper) {
			FieldsContainerWrapper fcw = (FieldsContainerWrapper) o;
			FieldsMarshaller fm = ux.beginFields(fcw.getClass());
			ux.circle(o, fm.collectingAs());
			for (String f : fieldNames(fcw)) {
				fm.field(f);
				marshal(cx, fm, fcw.get(f));
			}
			fm.complete();
		} else if (o instanceof Collection || o instanceof Object[]) {
			MarshallingTraverser lm = ux.beginList();
			ux.circle(o, lm.collectingAs());
			for (Object e : o instanceof Collection ? (Collection<?>) o : Arrays.asList((Object[]) o))
				marshal(cx, lm, e);
			lm.complete();
		} else if (o instanceof Map) {
			MarshallingTraverser um = ux.beginMap();
			ux.circle(o, um.collectingAs());
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				um.key(e.getKey().toString());
				marshal(cx, um, e.getValue());
			}
			um.complete();
		} else
			throw new NotImplementedException("cannot marshal " + o.getClass().getName());
	}

	/**
	 * The fields an object holds: _id, _type and _version, then one for each generated _field_
	 * method; fields not set are left out.
	 */
	private List<String> fieldNames(FieldsContainerWrapper fcw) {
		Set<String> names = new LinkedHashSet<>(Arrays.asList("_id", "_type", "_version"));
		List<String> generated = new ArrayList<>();
		for (Method m : fcw.getClass().getMethods())
			if (m.getName().startsWith("_field_"))
				generated.add(m.getName().substring(7));
		generated.sort(null);
		names.addAll(generated);
		List<String> ret = new ArrayList<>();
		for (String f : names) {
			if (!everything && f.startsWith("_") && !f.equals("_id") && !f.equals("_type") && !f.equals("_version"))
				continue;
			if (fcw.has(f) && fcw.get(f) != null)
				ret.add(f);
		}
		return ret;
	}

	/**
	 * Stands for a handler handed on through the broker: each call on it is made through the
	 * broker's dispatcher, so it takes the calling form the dispatcher knows. It shows only the
	 * handler's IdempotentHandler interfaces; resolveReal gives back the handler itself.
	 */
	public static class BrokerIdemInvoker implements InvocationHandler {
		private final ZiwshBroker broker;
		private final IdempotentHandler real;

		private BrokerIdemInvoker(ZiwshBroker broker, IdempotentHandler real) {
			this.broker = broker;
			this.real = real;
		}

		public static IdempotentHandler wrap(ZiwshBroker broker, IdempotentHandler ih) {
			if (broker == null || resolveReal(ih) != ih)
				return ih;
			Class<?>[] intfs = JsonMarshaller.handlerInterfaces(ih.getClass()).toArray(new Class<?>[0]);
			return (IdempotentHandler) Proxy.newProxyInstance(ih.getClass().getClassLoader(), intfs, new BrokerIdemInvoker(broker, ih));
		}

		public static Object resolveReal(Object o) {
			if (o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof BrokerIdemInvoker)
				return ((BrokerIdemInvoker) Proxy.getInvocationHandler(o)).real;
			return o;
		}

		/**
		 * Calls that answer something are put to the handler directly.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class && !method.getName().equals("toString"))
				return MarshallerProxy.ObjectMethods.invoke(proxy, method, args, null);
			if (method.getReturnType() != void.class)
				return method.invoke(real, args);
			broker.getDispatcher().invokeName(real, method.getName(), args == null ? new Object[0] : args);
			return null;
		}
	}
}
