/*
 * Checks that JVMApplicationAssembly.visitAsync walks a VisitingPackageInfo through the title,
 * templates, CSS, import map, scripts and initializers of every package, in that order. The walk
 * stops whenever a visitor call returns something other than WaitAMo.CONTINUE, and the next
 * activate picks it up again. Every Visitor method goes through call, which appends to the shared
 * log and pauses once for each entry in waitAt. The test then compares the log with the expected
 * sequence.
 */
package org.rallavan.deployment.fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.torsarix.jvm.assembly.Activatable;
import org.torsarix.jvm.assembly.CardInitializer;
import org.torsarix.jvm.assembly.VisitingPackageInfo;
import org.torsarix.jvm.assembly.WaitAMo;
import org.torsarix.jvm.rallavan.ContentObject;
import org.torsarix.jvm.rallavan.MemoryContentObject;

public class AssemblyTraversalTest {
	private final List<String> log = new ArrayList<>();
	/**
	 * A WaitAMo instance of its own, so assertSame can tell a pause asked for by this visitor
	 * apart from CONTINUE or DONE.
	 */
	private final WaitAMo wait = () -> false;
	/**
	 * This is a mutable copy because call removes entries; Set.of alone would throw on remove.
	 * Each entry uses the prefixed form the walk passes in, so "css /app/shop/a.css" matches the
	 * package's "a.css" under the name "shop".
	 */
	private final Set<String> waitAt = new HashSet<>(Set.of("templates t.html", "css /app/shop/a.css"));

	private WaitAMo call(String s) {
		log.add(s);
		// remove returns true only the first time, so each listed call pauses exactly once and a
		// repeat of it goes on.
		return waitAt.remove(s) ? wait : WaitAMo.CONTINUE;
	}

	class Visitor implements VisitingPackageInfo {
		public WaitAMo begin() { return call("begin"); }
		public WaitAMo title(String title) { return call("title " + title); }
		public WaitAMo afterTitle() { return call("afterTitle"); }
		public WaitAMo templates(ContentObject t) { return call("templates " + t.key()); }
		public WaitAMo beginCss() { return call("beginCss"); }
		public WaitAMo css(String path) { return call("css " + path); }
		public WaitAMo endCss() { return call("endCss"); }
		public WaitAMo beginImportMap() { return call("beginImportMap"); }
		public WaitAMo mapJavascript(String from, String to) { return call("map " + from + " " + to); }
		public WaitAMo endImportMap() { return call("endImportMap"); }
		public WaitAMo beginJs() { return call("beginJs"); }
		public WaitAMo javascript(String path) { return call("js " + path); }
		public WaitAMo endJs() { return call("endJs"); }
		public WaitAMo beginInit() { return call("beginInit"); }
		public WaitAMo initializer(CardInitializer init) { return call("init"); }
		public WaitAMo endInit() { return call("endInit"); }
		public WaitAMo end() { return call("end"); }
		/**
		 * done returns nothing, so it only logs and cannot pause the walk.
		 */
		public void done() { log.add("done"); }
	}

	private static ContentObject co(String key) {
		// Only the key matters to the walk, so the content is an empty byte array.
		return new MemoryContentObject(key, new byte[0]);
	}

	@Test
	public void theVisitorIsWalkedInOrderAndResumedWhereItAskedToWait() {
		JVMPackageInfo p1 = new JVMPackageInfo(null);
		p1.set("css", List.of(co("a.css")));
		p1.set("javascript", List.of(co("lib/m.js")));
		p1.set("inits", List.of(new CardInitializer() {}));
		JVMPackageInfo p2 = new JVMPackageInfo(null);
		p2.set("javascript", List.of(co("n.js")));
		JVMApplicationAssembly asm = new JVMApplicationAssembly(null);
		asm.set("title", "Shop");
		asm.set("templates", co("t.html"));
		asm.set("packages", List.of(p1, p2));

		Activatable a = asm.visitAsync("shop", new Visitor());
		// The first activate stops after four calls, at the templates entry that waitAt lists.
		assertSame(wait, a.activate());
		assertEquals("[begin, title Shop, afterTitle, templates t.html]", log.toString());
		// The second activate repeats templates, which is now out of waitAt, and stops at the CSS
		// entry; the third runs to the end. Paths get "/app/shop/" in front, and each script is
		// also mapped from "/js/" plus its file name, so "lib/m.js" maps "/js/m.js" to
		// "/app/shop/lib/m.js".
		assertSame(wait, a.activate());
		assertSame(WaitAMo.DONE, a.activate());
		// a paused end or begin call is asked again; a paused package item is not
		assertEquals("[begin, title Shop, afterTitle, templates t.html, templates t.html, beginCss, css /app/shop/a.css, "
				+ "endCss, beginImportMap, map /js/m.js /app/shop/lib/m.js, map /js/n.js /app/shop/n.js, endImportMap, "
				+ "beginJs, js /app/shop/lib/m.js, js /app/shop/n.js, endJs, beginInit, init, endInit, end, done]", log.toString());
	}
}
