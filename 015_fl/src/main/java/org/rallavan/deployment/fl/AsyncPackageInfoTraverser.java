/*
 * Feeds one package's title, CSS files, JavaScript files and card initializers to the visitor,
 * making one visitor call per nextStep. It reports DONE once the current mode's list is used up or
 * absent. The owning traverser sets the mode through mode(), which also rewinds the list index.
 */
package org.rallavan.deployment.fl;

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
	private AsyncApplicationAssemblyTraverser.Mode mode;
	private int next = 0;

	public AsyncPackageInfoTraverser(String appname, PackageInfo pkg, VisitingPackageInfo v) {
		this.appname = appname;
		this.asm = (JVMPackageInfo) pkg;
		this.v = v;
	}

	public WaitAMo nextStep() {
		final WaitAMo ret;
		List<ContentObject> cssfiles, jsfiles;
		List<CardInitializer> inits;
		// mode starts as null, so mode() must be called before the first step.
		switch (mode) {
		case TITLE:
			ret = v.title(asm.get("title"));
			mode = AsyncApplicationAssemblyTraverser.Mode.CSS;
			break;
		case CSS:
			cssfiles = asm.get("css");
			if (cssfiles == null || next >= cssfiles.size())
				return WaitAMo.DONE;
			// next is advanced before the visitor is called, so a paused call does not repeat its
			// file; for example, appname shop and key main.css give /app/shop/main.css.
			ret = v.css("/app/"+appname+"/"+cssfiles.get(next++).key());
			break;
		case JS:
			jsfiles = asm.get("javascript");
			if (jsfiles == null || next >= jsfiles.size())
				return WaitAMo.DONE;
			ret = v.javascript("/app/"+appname+"/"+jsfiles.get(next++).key());
			break;
		case INIT:
			inits = asm.get("inits");
			if (inits == null || next >= inits.size())
				return WaitAMo.DONE;
			ret = v.initializer(inits.get(next++));
			break;
		case DONE:
			v.done();
			return WaitAMo.DONE;
		default: throw new NotImplementedException("Cannot handle mode "+mode);
		}
		return ret;
	}

	public void mode(AsyncApplicationAssemblyTraverser.Mode newMode) {
		this.mode = newMode;
		this.next = 0;
	}
}
