package org.rallavan.deployment.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.assembly.Activatable;
import org.torsarix.jvm.assembly.ApplicationAssembly;
import org.torsarix.jvm.assembly.VisitingPackageInfo;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;

/**
 * Wraps the "_rallavan.ApplicationAssembly" fields container. Every visitAsync call returns a new
 * traverser that starts at BEGIN.
 */
public class JVMApplicationAssembly extends JVMFieldsContainerWrapper implements ApplicationAssembly {

	public JVMApplicationAssembly(FLEvalContext cx) {
		super(cx, "_rallavan.ApplicationAssembly");
	}

	@Override
	public Activatable visitAsync(String appname, VisitingPackageInfo v) {
		return new AsyncApplicationAssemblyTraverser(appname, this, v);
	}
}
