/*
 * Tests how Instantiator turns config values into constructor arguments. %name% takes a constant,
 * %%...%% fills several constants into one string, $name reads a system property, _name_ refers to
 * another item, and EXPLICIT_NULL gives null. node builds a Node config and registers its
 * Instantiator in the shared items map, so later configs can refer to it by name. assertValidity
 * reports each bad value to errors. The last test shows that DehydratedHandler passes the
 * request's TDAConfiguration to a constructor parameter that has no @Param.
 */
package org.rallavan.server.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.Param;

public class ExtractorsTest {
	public static class Node {
		final String a, b, c;
		final Node next;

		public Node(@Param("a") String a, @Param("b") String b, @Param("c") String c, @Param("next") Node next) {
			this.a = a;
			this.b = b;
			this.c = c;
			this.next = next;
		}
	}

	public static class PerRequest {
		final TDAConfiguration config;

		public PerRequest(TDAConfiguration config) {
			this.config = config;
		}
	}

	private final Map<String, Object> items = new HashMap<>();
	private final List<String> errors = new ArrayList<>();

	private Instantiator node(String name, String a, String b, String c, Object next) {
		Map<String, Object> config = new HashMap<>();
		config.put("class", Node.class.getName());
		config.put("a", a);
		config.put("b", b);
		config.put("c", c);
		config.put("next", next);
		Instantiator ret = new Instantiator("test", name, config, items, errors::add);
		// Putting the Instantiator in items is what lets "_name_" find it.
		items.put(name, ret);
		return ret;
	}

	@Test
	public void constantsFormatsPropertiesReferencesAndNullsBecomeArguments() throws Throwable {
		items.put("host", "h");
		items.put("port", 80);
		items.put("none", JSONObject.EXPLICIT_NULL);
		System.setProperty("extractors.test", "p");
		Instantiator leaf = node("leaf", "x", "y", "z", JSONObject.EXPLICIT_NULL);
		Instantiator top = node("top", "%host%", "%%http://%host%:%port%/%%", "$extractors.test", "_leaf_");
		Instantiator nulled = node("nulled", "x", "y", "z", "_none_");
		// alias is a constant holding a reference, so "_alias_" is followed through it to leaf.
		items.put("alias", "_leaf_");
		Instantiator chained = node("chained", "x", "y", "z", "_alias_");
		// leaf comes first because top and chained take its instance when they are built.
		for (Instantiator i : new Instantiator[] { leaf, top, nulled, chained }) {
			i.assertValidity(items, errors::add);
			i.instantiateSingleton(items);
		}
		Node n = top.getInstance();
		assertEquals("h http://h:80/ p", n.a + " " + n.b + " " + n.c);
		assertSame(leaf.getInstance(), n.next);
		assertNull(leaf.<Node>getInstance().next);
		assertNull(nulled.<Node>getInstance().next);
		assertSame(leaf.getInstance(), chained.<Node>getInstance().next);
		assertEquals("[]", errors.toString());
	}

	@Test
	public void undefinedOrMisusedNamesAreReported() {
		node("leaf", "x", "y", "z", JSONObject.EXPLICIT_NULL);
		// Each of the four values gives one error, in parameter order. "%leaf%" inside a format is
		// refused because leaf is a configured object, not a constant.
		node("bad", "%missing%", "%%a%leaf%b%%", "$no.such.property", "_nothing_").assertValidity(items, errors::add);
		assertEquals("[In bad, there is no definition for missing, In bad, leaf is a configured object, "
			+ "In bad, there is no property no.such.property, In bad, there is no definition for nothing]", errors.toString());
	}

	@Test
	public void aHandlerGetsEachRequestsConfigurationWithoutParam() throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put("class", PerRequest.class.getName());
		TDAConfiguration c = new TDAConfiguration() {};
		// PerRequest's only parameter has no @Param, so instantiate fills it with the
		// configuration it is given.
		assertSame(c, new DehydratedHandler<PerRequest>(new Instantiator("test", "perRequest", config, items, errors::add), items).instantiate(c).config);
	}
}
