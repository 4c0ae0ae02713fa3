/*
 * Walks one package's lists for the phase set by mode, making one visitor call per step:
 * stylesheet URLs, import-map entries, script URLs or initializers. Each nextStep sends at most
 * one item and advances next. Once the phase's list is missing or used up it returns DONE, which
 * the application traverser takes as the sign to move to the next package.
 */
package org.rallavan.deployment.fl;

import java.io.File;
import java.util.List;

import org.torsarix.jvm.assembly.CardInitializer;
import org.torsarix.jvm.assembly.PackageInfo;
import org.torsarix.jvm.assembly.VisitingPackageInfo;
import org.torsarix.jvm.assembly.WaitAMo;
import org.torsarix.jvm.rallavan.ContentObject;
import org.pelmeren.exceptions.NotImplementedException;

public class AsyncPackageInfoTraverser {
	private final String appname;
	private final VisitingPackageInfo v;
	private final JVMPackageInfo asm;
	/**
	 * Stays null until mode() is called, and nextStep throws NullPointerException before that.
	 */
	private AsyncApplicationAssemblyTraverser.Mode mode;
	private int next = 0;

	public AsyncPackageInfoTraverser(String appname, PackageInfo c, VisitingPackageInfo v) {
		this.appname = appname;
		this.asm = (JVMPackageInfo) c;
		this.v = v;
	}

	public WaitAMo nextStep() {
		WaitAMo ret;
		switch (mode) {
		case TITLE: {
			ret = v.title((String) asm.get("title"));
			mode = AsyncApplicationAssemblyTraverser.Mode.CSS;
			break;
		}
		case CSS: {
			@SuppressWarnings("unchecked")
			List<ContentObject> cssfiles = (List<ContentObject>) asm.get("css");
			if (cssfiles == null || next >= cssfiles.size())
				return WaitAMo.DONE;
			// Paths take the form /app/appname/key, so app shop and key css/main.css give
			// /app/shop/css/main.css.
			ret = v.css("/app/" + appname + "/" + cssfiles.get(next++).key());
			break;
		}
		case IMPORTMAP: {
			@SuppressWarnings("unchecked")
			List<ContentObject> jsfiles = (List<ContentObject>) asm.get("javascript");
			if (jsfiles == null || next >= jsfiles.size())
				return WaitAMo.DONE;
			ContentObject co = jsfiles.get(next++);
			// The entry maps /js/ plus the key's file name to the full path, so key lib/util.js
			// becomes /js/util.js for /app/shop/lib/util.js.
			File f = new File(co.key());
			ret = v.mapJavascript("/js/" + f.getName(), "/app/" + appname + "/" + co.key());
			break;
		}
		case JS: {
			@SuppressWarnings("unchecked")
			List<ContentObject> jsfiles = (List<ContentObject>) asm.get("javascript");
			// Rereads the same javascript list; mode() has set next back to 0 for this phase.
			if (jsfiles == null || next >= jsfiles.size())
				return WaitAMo.DONE;
			ret = v.javascript("/app/" + appname + "/" + jsfiles.get(next++).key());
			break;
		}
		case INIT: {
			@SuppressWarnings("unchecked")
			List<CardInitializer> inits = (List<CardInitializer>) asm.get("inits");
			if (inits == null || next >= inits.size())
				return WaitAMo.DONE;
			ret = v.initializer(inits.get(next++));
			break;
		}
		case DONE: {
			v.done();
			return WaitAMo.DONE;
		}
		default:
			throw new NotImplementedException("Cannot handle mode " + mode);
		}
		return ret;
	}
	
	/**
	 * Clearing next makes each phase start from its first item.
	 */
	public void mode(AsyncApplicationAssemblyTraverser.Mode m) {
		this.mode = m;
		next = 0;
	}
}
