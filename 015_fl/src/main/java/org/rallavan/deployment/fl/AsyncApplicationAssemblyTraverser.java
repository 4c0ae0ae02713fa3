/*
 * Walks an application assembly through a fixed sequence of visitor calls, phase by phase, and
 * stops whenever a visitor result says not to continue. A later activate resumes from the saved
 * fields: mode holds the phase, endBegin holds progress inside a paused transition, and next holds
 * the position among package traversers. In the CSS, JS and INIT phases, each package is handed in
 * list order to its own AsyncPackageInfoTraverser, whose mode reset has already set.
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
	/**
	 * Phases run in declaration order, and a resumed transition finds its target as the next
	 * ordinal.
	 */
	enum Mode {
		BEGIN, TITLE, CSS, JS, INIT, END, DONE
	};
	private Mode mode = Mode.BEGIN;
	// -1 when no end/begin transition is pending, otherwise the step reached within it
	private int endBegin = -1;
	/**
	 * Index of the first package traverser not yet finished in the current phase; it is kept
	 * across pauses.
	 */
	private int next = 0;

	public AsyncApplicationAssemblyTraverser(String appname, JVMApplicationAssembly asm, VisitingPackageInfo v) {
		@SuppressWarnings("unchecked")
		List<PackageInfo> pkgs = (List<PackageInfo>) asm.get("packages");
		traversers = new ArrayList<>();
		// Without a packages list there are no traversers, so the CSS, JS and INIT phases go
		// straight to their transitions.
		if (pkgs != null) {
			for (PackageInfo pkg : pkgs)
				traversers.add(new AsyncPackageInfoTraverser(appname, pkg, v));
		}
		this.asm = asm;
		this.v = v;
	}

	@Override
	public WaitAMo activate() {
		WaitAMo ret;
		// The result returned is either a visitor pause or DONE.
		for (;(ret = nextStep()).pleaseContinue(););
		return ret;
	}

	private WaitAMo nextStep() {
		// A transition that paused part-way is finished, then the next mode starts.
		if (endBegin != -1)
			return moveOn(Mode.values()[mode.ordinal() + 1]);
		switch (mode) {
		case BEGIN:
			return moveOn(Mode.TITLE);
		case TITLE: {
			WaitAMo ret = v.title(asm.get("title"));
			// Set before checking the result, so that if title pauses, the resumed step enters the
			// TITLE-to-CSS transition instead of calling title again.
			endBegin = 0;
			if (!ret.pleaseContinue())
				return ret;
			return moveOn(Mode.CSS);
		}
		case CSS:
			return doAll(Mode.JS);
		case JS:
			return doAll(Mode.INIT);
		case INIT:
			return doAll(Mode.END);
		case END:
			return moveOn(Mode.DONE);
		case DONE:
			v.done();
			return WaitAMo.DONE;
		default:
			throw new NotImplementedException("Cannot handle mode " + mode);
		}
	}

	private void reset() {
		next = 0;
		for (AsyncPackageInfoTraverser t : traversers)
			t.mode(mode);
	}

	private WaitAMo doAll(Mode nextMode) {
		while (next < traversers.size()) {
			AsyncPackageInfoTraverser t = traversers.get(next);
			WaitAMo ret;
			for (;(ret = t.nextStep()).pleaseContinue();)
				;
			// A pause leaves next unchanged, and the traverser keeps its own index, so the next
			// call continues inside the same package.
			if (ret != WaitAMo.DONE)
				return ret;
			else
				next++;
		}
		return moveOn(nextMode);
	}

	private WaitAMo moveOn(Mode nextMode) {
		WaitAMo ret = doEndBegin();
		if (!ret.pleaseContinue())
			return ret;
		mode = nextMode;
		reset();
		return WaitAMo.CONTINUE;
	}

	/**
	 * Advances endBegin after each call so that a pause resumes at the call it stopped on. For
	 * TITLE, the values 0, 1 and 2 mean afterTitle, templates and beginCss are still due, and -1
	 * marks the transition finished.
	 */
	private WaitAMo doEndBegin() {
		if (endBegin == -1)
			endBegin = 0;
		WaitAMo ret;
		switch (mode) {
		case BEGIN: {
			WaitAMo b = v.begin();
			// If begin pauses, endBegin stays 0 and each later step retries begin.
			if (b.pleaseContinue())
				endBegin = -1;
			return b;
		}
		case TITLE:
			if (endBegin == 0) {
				ret = v.afterTitle();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = 1;
			}
			if (endBegin == 1) {
				ContentObject templates = asm.get("templates");
				if (templates != null) {
					ret = v.templates(templates);
					if (!ret.pleaseContinue())
						return ret;
				}
				endBegin = 2;
			}
			if (endBegin == 2) {
				ret = v.beginCss();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = -1;
			}
			return WaitAMo.CONTINUE;
		case CSS:
			if (endBegin == 0) {
				ret = v.endCss();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = 1;
			}
			if (endBegin == 1) {
				ret = v.beginJs();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = -1;
			}
			return WaitAMo.CONTINUE;
		case JS:
			if (endBegin == 0) {
				ret = v.endJs();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = 1;
			}
			if (endBegin == 1) {
				ret = v.beginInit();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = -1;
			}
			return WaitAMo.CONTINUE;
		case INIT:
			if (endBegin == 0) {
				ret = v.endInit();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = -1;
			}
			return WaitAMo.CONTINUE;
		case END:
			if (endBegin == 0) {
				ret = v.end();
				if (!ret.pleaseContinue())
					return ret;
				endBegin = -1;
			}
			return WaitAMo.CONTINUE;
		default:
			throw new NotImplementedException();
		}
	}

}
