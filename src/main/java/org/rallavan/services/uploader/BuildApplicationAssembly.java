/*
 * Builds one JVMApplicationAssembly through visitor calls. visitAssembly must come first, because
 * it creates the assembly and the packages list that visitPackage appends to. leaveAssembly hands
 * the result to save. Subclasses supply get, which turns each JavaScript key into a content
 * object, and save.
 */
package org.rallavan.services.uploader;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.assembly.ApplicationAssembly;
import org.torsarix.jvm.assembly.PackageInfo;
import org.torsarix.jvm.rallavan.ContentObject;
import org.rallavan.deployment.fl.JVMApplicationAssembly;
import org.rallavan.deployment.fl.JVMPackageInfo;

/**
 * Builds the application assembly the compiler hands over: the application, then each package
 * with the keys of its JavaScript (fetched with get), then save.
 */
public abstract class BuildApplicationAssembly {
	protected static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	protected String aname;
	private JVMApplicationAssembly assembly;
	private List<PackageInfo> packages;

	public BuildApplicationAssembly(FLEvalContext cx) {
		this.cx = cx;
	}

	protected abstract ContentObject get(String key);

	protected abstract void save(ApplicationAssembly assembly);

	public void visitAssembly(String name, String title) {
		aname = name;
		assembly = new JVMApplicationAssembly(cx);
		assembly.set("title", title);
		// A second visitAssembly starts a new assembly with an empty list, and packages visited
		// earlier are dropped from it.
		packages = new ArrayList<>();
		assembly.set("packages", packages);
	}

	/**
	 * Calling this before visitAssembly throws NullPointerException, because packages is still
	 * null.
	 */
	public void visitPackage(String name, List<String> javascript) {
		JVMPackageInfo pi = new JVMPackageInfo(cx);
		pi.set("title", name);
		List<ContentObject> js = new ArrayList<>();
		// One get per key, in the order given, so the package's JavaScript list follows the
		// compiler's order.
		for (String key : javascript)
			js.add(get(key));
		pi.set("javascript", js);
		packages.add(pi);
	}

	public void leaveAssembly() {
		save(assembly);
	}
}
