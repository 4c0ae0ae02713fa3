/*
 * Tests SimpleBroker remoting between two brokers joined by in-memory pipes. A call on a contract
 * required on the client is sent as JSON to the service registered on the server, and its handler
 * calls travel back to the client's handler. The fixture joins the client to the server and
 * registers ECHO on the server; call returns what the handler heard, and echo also checks that it
 * heard one value followed by success. The tests cover forwarding through a third broker, local
 * calls with wrapped handlers, contracts with no service, the argument-array form, and which
 * values survive the round trip and in what form.
 */
package org.rallavan.ziwsh.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.torsarix.jvm.FLEvalContext;
import org.rallavan.CodePackageVersion;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.fl.JVMEntityReference;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.WSResponder;

/**
 * Two brokers joined in memory: each one's sender feeds the other's beachhead.
 */
public class BrokerTest {
	public interface Echo {
		void echo(EvalContext cx, Object value, EchoHandler h);
	}

	public interface EchoHandler extends IdempotentHandler {
		void value(EvalContext cx, Object v, IdempotentHandler ih);
	}

	public static class Thing implements FieldsContainerWrapper {
		/**
		 * A TreeMap, so has can tell an absent field from one set to null.
		 */
		private final Map<String, Object> fields = new TreeMap<>();
		public Thing(EvalContext cx) { }
		public String id() { return (String) fields.get("_id"); }
		public Object get(String fld) { return fields.get(fld); }
		public void set(String fld, Object val) { fields.put(fld, val); }
		public boolean has(String fld) { return fields.containsKey(fld); }
		/**
		 * The round-trip test expects name and self, which have _field_ methods, to come back, and
		 * hidden, which has none, to be dropped.
		 */
		public Object _field_name(EvalContext cx, Object[] args) { return get("name"); }
		public Object _field_self(EvalContext cx, Object[] args) { return get("self"); }
	}

	static class Pipe implements WSResponder {
		Beachhead to;
		Pipe back;
		/**
		 * Delivers the JSON to the far beachhead with back as the responder, so replies travel the
		 * reverse pipe.
		 */
		public void send(String json) { to.dispatch(null, json, back); }
		public URI connectionName() { return null; }
		public void close(String reason) { }
	}

	static class Heard implements EchoHandler {
		final List<Object> got = new ArrayList<>();
		public void value(EvalContext cx, Object v, IdempotentHandler ih) { got.add(v); }
		public void success(EvalContext cx) { got.add("success"); }
		public void failure(EvalContext cx, Object error) { got.add("failure: " + error); }
	}

	/**
	 * Joins a to b and gives a's beachhead, which sends to b.
	 */
	static Beachhead join(SimpleBroker a, SimpleBroker b) {
		// ab carries a's messages into b and ba carries b's into a; each names the other as back,
		// so anything dispatched through one is answered through its twin.
		Pipe ab = new Pipe(), ba = new Pipe();
		ab.back = ba;
		ba.back = ab;
		ba.to = a.connectBeachhead("b", ab);
		ab.to = b.connectBeachhead("a", ba);
		return ba.to;
	}

	static final Echo ECHO = (cx, v, h) -> {
		// The value "boom" makes the service throw; the first test expects the caller's handler to
		// get a failure carrying the exception's toString.
		if ("boom".equals(v))
			throw new RuntimeException("boom");
		// Value first, then success: echo reads the value at index 0 and success at index 1.
		h.value(cx, v, cx.trivialHandler());
		h.success(cx);
	};

	private final SimpleBroker client = new SimpleBroker(), server = new SimpleBroker();
	/**
	 * The client's own beachhead, into which the cycles test dispatches raw JSON.
	 */
	private final Beachhead clientSide = join(client, server);
	{
		// This initializer runs after the field initializers above, so ECHO is registered only
		// once the brokers are joined.
		server.register(Echo.class, ECHO);
	}

	private Heard call(Object v) {
		Heard h = new Heard();
		client.require(Echo.class).echo(client.newContext(), v, h);
		return h;
	}

	private Object echo(Object v) {
		Heard h = call(v);
		assertEquals(2, h.got.size());
		assertEquals("success", h.got.get(1));
		return h.got.get(0);
	}

	@Test
	public void aServiceOnOneBrokerIsCalledFromTheOtherAndItsHandlerHearsBack() {
		assertEquals(Arrays.asList("hello", "success"), call("hello").got);
		assertEquals(Arrays.asList("failure: java.lang.RuntimeException: boom"), call("boom").got);
	}

	@Test
	public void aBrokerForwardsACallToAnotherThatServesIt() {
		SimpleBroker third = new SimpleBroker();
		third.register(Echo.class, ECHO);
		// The server's Echo calls are handed through a fresh join to third; after two hops,
		// integers in nested lists still come back as Long.
		server.registerUnmarshaller(Echo.class, join(server, third));
		assertEquals(Arrays.asList(1L, Arrays.asList("a")), echo(Arrays.asList(1, Arrays.asList("a"))));
	}

	@Test
	public void aLocalServiceIsCalledWithTheHandlerWrappedByTheBroker() {
		Heard h = new Heard();
		server.require(Echo.class).echo(server.newContext(), "x", h);
		assertEquals(Arrays.asList("x", "success"), h.got);
		Object[] seen = new Object[1];
		// Replaces the service with one that keeps the handler it was given.
		server.register(Echo.class, (cx, v, eh) -> seen[0] = eh);
		server.require(Echo.class).echo(server.newContext(), "x", h);
		assertTrue(seen[0] != h);
		// The service sees a broker wrapper rather than h, and resolveReal unwraps it back to h.
		assertSame(h, ObjectMarshaller.BrokerIdemInvoker.resolveReal(seen[0]));
	}

	@Test
	public void aContractNothingRegisteredFails() {
		Heard h = new Heard();
		// Nothing is registered for EchoHandler; the failure names the contract and method as
		// name:value.
		server.require(EchoHandler.class).value(server.newContext(), "x", h);
		assertEquals(Arrays.asList("failure: there is no service for " + EchoHandler.class.getName() + ":value"), h.got);
		Heard r = new Heard();
		// requireFromServer sends the call across to the server, whose failure comes back to r.
		client.requireFromServer(EchoHandler.class).value(client.newContext(), "x", r);
		assertTrue(r.got.get(0).toString().startsWith("failure: there is no service"));
	}

	public interface FLEcho {
		Object echo(EvalContext cx, Object[] args);
	}

	public interface FLHandler extends IdempotentHandler {
		Object value(EvalContext cx, Object[] args);
	}

	@Test
	public void callsInTheFLFormTravelArgByArg() {
		// args[0] is the value and args[1] the handler; the reply is also passed as an array, with
		// a trivial handler second.
		server.register(FLEcho.class, (cx, args) -> ((FLHandler) args[1]).value(cx, new Object[] { args[0], cx.trivialHandler() }));
		List<Object> got = new ArrayList<>();
		client.require(FLEcho.class).echo(client.newContext(), new Object[] { "v", new FLHandler() {
			// Only the recorded value is checked: a failure would also be added to got and break
			// the assertion.
			public Object value(EvalContext cx, Object[] args) { return got.add(args[0]) && args[1] instanceof IdempotentHandler; }
			public void success(EvalContext cx) { }
			public void failure(EvalContext cx, Object error) { got.add(error); }
		} });
		assertEquals(Arrays.asList("v"), got);
	}

	@Test
	public void scalarsListsAndMapsTravelByValue() {
		assertEquals("s", echo("s"));
		assertEquals(42, echo(42));
		assertEquals(true, echo(true));
		assertEquals(false, echo(false));
		assertEquals(null, echo(null));
		assertEquals(1234567890123L, echo(1234567890123L));
		assertEquals(2.5, echo(2.5));
		// Integers inside a list come back as Long, while the lone 42 above still compares equal
		// as an Integer.
		assertEquals(Arrays.asList(1L, "a", Arrays.asList(2L), false, null), echo(Arrays.asList(1, "a", Arrays.asList(2), false, null)));
		Map<String, Object> m = new TreeMap<>();
		m.put("k", "v");
		m.put("n", Arrays.asList(true));
		m.put("r", 0.1);
		assertEquals(m, echo(m));
	}

	@Test
	public void datesWireablesAndObjectsByClassWithCycles() {
		assertEquals(new Date(1234567), echo(new Date(1234567)));
		assertEquals("ziwsh://host/a/b", echo(ZiIdURI.fromString("ziwsh://host/a/b")).toString());
		Thing t = new Thing(null);
		t.set("_id", "t1");
		t.set("name", "fred");
		// A cycle: the copy's self must be that same copy, not a second object.
		t.set("self", t);
		t.set("hidden", "not a field");
		Thing back = (Thing) echo(t);
		assertEquals("t1", back.id());
		assertEquals("fred", back.get("name"));
		assertSame(back, back.get("self"));
		assertTrue(!back.has("hidden"));
		// a field sent as null, as the far side may send it
		Heard h = new Heard();
		// A hand-written idem message, addressed to the id that uniqueHandler gave h, carrying a
		// Thing whose name is JSON null; h must still receive a Thing with its id.
		clientSide.dispatch(null, "{\"action\":\"idem\",\"idem\":\"" + client.uniqueHandler(h) + "\",\"method\":\"value\",\"args\":[{\"_clz\":\"" + Thing.class.getName() + "\",\"_id\":\"t2\",\"name\":null}]}", new Pipe());
		assertEquals("t2", ((Thing) h.got.get(0)).id());
	}

	@Test
	public void aVersionKeepsItsEntityReferences() {
		FLEvalContext cx = (FLEvalContext) client.newContext();
		CodePackageVersion v = (CodePackageVersion) CodePackageVersion.eval(cx, new Object[] { "p", "1.0", new JVMEntityReference(cx, "CodePackage", "data://h/entity/lib") });
		v.set("modules", Arrays.asList(new JVMEntityReference(cx, "CodePackage", "data://h/entity/m1")));
		// The version's flascklib and modules hold entity references; after the round trip each
		// must keep its type and target URI.
		CodePackageVersion back = (CodePackageVersion) echo(v);
		JVMEntityReference lib = (JVMEntityReference) back._field_flascklib(cx, null);
		assertEquals("CodePackage", lib.get("type"));
		assertEquals("data://h/entity/lib", lib.refersTo().toString());
		assertEquals("data://h/entity/m1", ((JVMEntityReference) ((List<?>) back._field_modules(cx, null)).get(0)).refersTo().toString());
	}
}
