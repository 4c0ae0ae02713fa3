/*
 * Drives a VisitingPackageInfo through the application's page phases in Mode order: begin, title,
 * templates, css, import map, javascript, initializers, end, done. Any visitor call may return a
 * WaitAMo that does not ask to continue; the current step then stops and mode, eb and next keep
 * the position, so the next activate resumes there. The list phases from CSS to INIT delegate to
 * one AsyncPackageInfoTraverser per package, drained in list order.
 */
package org.rallavan.deployment.fl;

import java.util.ArrayList;
import java.util.List;

import org.torsarix.jvm.assembly.Activatable;
import org.torsarix.jvm.assembly.PackageInfo;
import org.torsarix.jvm.assembly.VisitingPackageInfo;
import org.torsarix.jvm.assembly.WaitAMo;
import org.torsarix.jvm.rallavan.ContentObject;
import org.pelmeren.exceptions.NotImplementedException;

public class AsyncApplicationAssemblyTraverser implements Activatable {
	private final VisitingPackageInfo v;
	private final JVMApplicationAssembly asm;
	private final List<AsyncPackageInfoTraverser> traversers;
	
	enum Mode {
		BEGIN, TITLE, CSS, IMPORTMAP, JS, INIT, END, DONE;
	}
	private Mode mode = Mode.BEGIN;
	/**
	 * -1 means no phase transition is in progress; 0 to 2 name the next end/begin call in
	 * doEndBegin, so a paused transition resumes at that same call.
	 */
	private int eb = -1;
	/**
	 * Index of the package traverser currently being drained by doAll.
	 */
	private int next = 0;

	public AsyncApplicationAssemblyTraverser(String appname, JVMApplicationAssembly asm, VisitingPackageInfo v) {
		@SuppressWarnings("unchecked")
		List<PackageInfo> pkgs = (List<PackageInfo>) asm.get("packages");
		traversers = new ArrayList<AsyncPackageInfoTraverser>();
		// With no packages entry the list is empty, and each list phase goes straight to its
		// transition.
		if (pkgs != null) {
			for (PackageInfo c : pkgs)
				traversers.add(new AsyncPackageInfoTraverser(appname, c, v));
		}
		this.asm = asm;
		this.v = v;
	}
	
	@Override
	public WaitAMo activate() {
		// Runs steps until one returns a result that does not ask to continue, either a visitor
		// pause or DONE.
		while (true) {
			WaitAMo ret = nextStep();
			if (!ret.pleaseContinue())
				return ret;
		}
	}

	private WaitAMo nextStep() {
		// An unfinished transition is completed, then the next mode starts.
		if (eb != -1) {
			// Every moveOn call targets the next Mode constant, so ordinal + 1 rebuilds the target
			// of the paused transition.
			return moveOn(Mode.values()[mode.ordinal() + 1]);
		}
		switch (mode) {
		case BEGIN: {
			return moveOn(Mode.TITLE);
		}
		case TITLE: {
			WaitAMo ret = v.title((String) asm.get("title"));
			// eb is set before checking the result, so a pause from title resumes through the
			// transition branch and title is not sent again.
			eb = 0;
			if (!ret.pleaseContinue())
				return ret;
			return moveOn(Mode.CSS);
		}
		case CSS: {
			return doAll(Mode.IMPORTMAP);
		}
		case IMPORTMAP: {
			return doAll(Mode.JS);
		}
		case JS: {
			return doAll(Mode.INIT);
		}
		case INIT: {
			return doAll(Mode.END);
		}
		case END: {
			return moveOn(Mode.DONE);
		}
		case DONE: {
			v.done();
			return WaitAMo.DONE;
		}
		default:
			throw new NotImplementedException("Cannot handle mode " + mode);
		}
	}

	private void reset() {
		next = 0;
		for (AsyncPackageInfoTraverser t : traversers)
			t.mode(mode);
	}
	
	// TODO: this seems like a lot of overhead to do these through a mode + next mechanism
	// possibly rethink it for a simpler upcall recursive mechanism?
	private WaitAMo doAll(Mode next) {
		while (this.next < traversers.size()) {
			AsyncPackageInfoTraverser t = traversers.get(this.next);
			WaitAMo ret;
			// A result other than DONE is a pause; this.next is kept so resumption returns to the
			// same package.
			while ((ret = t.nextStep()).pleaseContinue()) {
			}
			if (ret != WaitAMo.DONE)
				return ret;
			this.next++;
		}
		return moveOn(next);
	}
	
	private WaitAMo moveOn(Mode next) {
		WaitAMo ret = doEndBegin();
		if (!ret.pleaseContinue())
			return ret;
		this.mode = next;
		// Every package traverser switches to the new mode and restarts its index.
		reset();
		return WaitAMo.CONTINUE;
	}
	
	private WaitAMo doEndBegin() {
		// Entering at -1 starts the transition at its first call; 0 to 2 resume a paused one.
		if (eb == -1)
			eb = 0;
		
		switch (mode) {
		case BEGIN: {
			WaitAMo ret = v.begin();
			// On a pause eb stays 0, so resuming calls begin again.
			if (ret.pleaseContinue())
				eb = -1; // done
			return ret;
		}
		case TITLE: {
			if (eb == 0) {
				WaitAMo ret = v.afterTitle();
				if (!ret.pleaseContinue())
					return ret;
				eb = 1;
			}
			if (eb == 1) {
				ContentObject tco = (ContentObject) asm.get("templates");
				// Templates are optional; without them the transition goes on to beginCss.
				if (tco != null) {
					WaitAMo ret = v.templates(tco);
					if (!ret.pleaseContinue())
						return ret;
				}
				eb = 2;
			}
			if (eb == 2) {
				WaitAMo ret = v.beginCss();
				if (!ret.pleaseContinue())
					return ret;
				eb = -1; // done
			}
			return WaitAMo.CONTINUE;
		}
		case CSS: {
			if (eb == 0) {
				WaitAMo ret = v.endCss();
				if (!ret.pleaseContinue())
					return ret;
				eb = 1;
			}
			if (eb == 1) {
				WaitAMo ret = v.beginImportMap();
				if (!ret.pleaseContinue())
					return ret;
				eb = -1; // done
			}
			return WaitAMo.CONTINUE;
		}
		case IMPORTMAP: {
			if (eb == 0) {
				WaitAMo ret = v.endImportMap();
				if (!ret.pleaseContinue())
					return ret;
				eb = 1;
			}
			if (eb == 1) {
				WaitAMo ret = v.beginJs();
				if (!ret.pleaseContinue())
					return ret;
				eb = -1; // done
			}
			return WaitAMo.CONTINUE;
		}
		case JS: {
			if (eb == 0) {
				WaitAMo ret = v.endJs();
				if (!ret.pleaseContinue())
					return ret;
				eb = 1;
			}
			if (eb == 1) {
				WaitAMo ret = v.beginInit();
				if (!ret.pleaseContinue())
					return ret;
				eb = -1; // done
			}
			return WaitAMo.CONTINUE;
		}
		case INIT: {
			if (eb == 0) {
				WaitAMo ret = v.endInit();
				if (!ret.pleaseContinue())
					return ret;
				eb = -1;
			}
			return WaitAMo.CONTINUE;
		}
		case END: {
			if (eb == 0) {
				WaitAMo ret = v.end();
				if (!ret.pleaseContinue())
					return ret;
				eb = -1;
			}
			return WaitAMo.CONTINUE;
		}
		default:
			throw new NotImplementedException();
		}
	}
}
