package org.rallavan.deployment.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.assembly.PackageInfo;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;

/**
 * Wraps the "_rallavan.PackageInfo" fields container: a package's title, css, javascript and
 * inits, as AsyncPackageInfoTraverser reads them.
 */
public class JVMPackageInfo extends JVMFieldsContainerWrapper implements PackageInfo {

	public JVMPackageInfo(FLEvalContext cx) {
		super(cx, "_rallavan.PackageInfo");
	}
}
