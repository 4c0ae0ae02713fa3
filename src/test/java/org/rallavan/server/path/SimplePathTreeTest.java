/*
 * Tests SimplePathTree routing for exact paths, {name} segments and a trailing *. add registers a
 * DehydratedHandler for H whose id is the pattern itself. route makes the handler for a path and
 * then populates it, returning the pattern plus the parameters it got. The other tests check that
 * clashing patterns are refused and how makeUniqueHandler behaves with a single path.
 */
package org.rallavan.server.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.Instantiator;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;

public class SimplePathTreeTest {
	/**
	 * Records each string parameter as "name=value;" so route can show what populate passed in.
	 */
	public static class H implements RequestProcessor, RequestPathParameters {
		final String id;
		final StringBuilder got = new StringBuilder();

		public H(@Param("id") String id) {
			this.id = id;
		}

		@Override
		public void process(Responder r) {
		}

		@Override
		public void stringValue(String name, String value, ParameterSource source) {
			got.append(name + "=" + value + ";");
		}

		@Override
		public void hasSegment(String segment) {
		}

		@Override
		public void integerValue(String name, int value, ParameterSource source) {
		}

		@Override
		public void doubleValue(String name, double value, ParameterSource source) {
		}
	}

	private final SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();

	private void add(String path) {
		Map<String, Object> config = new HashMap<>();
		config.put("class", H.class.getName());
		config.put("id", path);
		// The Instantiator is built from its config alone, and the items map is empty because no
		// value refers to other items.
		tree.add(path, new DehydratedHandler<>(new Instantiator(path, config), new HashMap<>()));
	}

	private String route(String path) throws Exception {
		H h = (H) tree.makeHandler(null, path);
		// makeHandler only picks and builds the handler; populate then gives it the values taken
		// from the path.
		tree.populate(h, path);
		return h.id + " " + h.got;
	}

	@Test
	public void exactVariableAndStarPathsRouteAndPopulate() throws Exception {
		add("/a");
		add("/a/b");
		add("/v/{x}/{y}");
		add("/s/*");
		assertEquals("/a ", route("/a"));
		assertEquals("/a/b ", route("/a/b"));
		assertEquals("/v/{x}/{y} x=1;y=2;", route("/v/1/2"));
		// The star's value keeps the leading slash and can span several segments, such as "/p/q".
		assertEquals("/s/* *=/p;", route("/s/p"));
		assertEquals("/s/* *=/p/q;", route("/s/p/q"));
		// "/v/1" lacks the second variable, "/a/c" has no entry for c, and "/none" matches
		// nothing.
		for (String p : new String[] { "/none", "/a/c", "/v/1" }) {
			try {
				tree.makeHandler(null, p);
				fail(p + " was routed");
			} catch (PathResolutionException ex) {
			}
		}
	}

	@Test
	public void conflictingPathsAreRefused() {
		add("/a");
		add("/s/*");
		add("/v/{x}");
		// Each is refused: a duplicate "/a", a variable or star beside the existing star under
		// "/s", a star beside the existing variable under "/v", and a star followed by more
		// segments.
		for (String p : new String[] { "/a", "/s/{x}", "/s/*", "/v/*", "/t/*/x" }) {
			try {
				add(p);
				fail(p + " was added");
			} catch (PathConflictException ex) {
			}
		}
	}

	@Test
	public void anExactPathMadeByAnyMakeAHandlerIsTheUniqueOneAndMovesUnderALongerPath() throws Exception {
		H h = new H("x");
		tree.add("/a", c -> h);
		// With one exact path in the tree, that path's handler is the unique one.
		assertSame(h, tree.makeUniqueHandler(null));
		tree.add("/a/b", c -> null);
		// Adding "/a/b" under it still leaves "/a" routed to the same handler.
		assertSame(h, tree.makeHandler(null, "/a"));
	}
}
