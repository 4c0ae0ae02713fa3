/*
 * Exposes the content lists stored on a code package version through the PackageSources interface.
 * Each accessor reads one named field of the version. A field that was never set comes back as a
 * new empty list instead of null.
 */
package org.rallavan.services.uploader;

import java.util.ArrayList;
import java.util.List;

import org.torsarix.jvm.rallavan.ContentObject;
import org.torsarix.jvm.rallavan.PackageSources;
import org.rallavan.CodePackageVersion;

public class COPackageSources implements PackageSources {
	/**
	 * Backing version whose fields supply every list and the package name.
	 */
	private final CodePackageVersion codepkgvers;
	public String getPackageName() {
		return (String) codepkgvers.get("packageName");
	}

	public COPackageSources(CodePackageVersion codepkgvers) {
		this.codepkgvers = codepkgvers;

	}

	@Override
	public List<ContentObject> webs() {
		return asList("webzips");
	}

	@Override
	public List<ContentObject> sources() {
		return asList("sources");
	}

	@Override
	public List<ContentObject> unitTests() {
		return asList("unitTests");
	}

	@Override
	public List<ContentObject> assemblies() {
		return asList("assemblies");
	}

	@Override
	public List<ContentObject> systemTests() {
		return asList("systemTests");
	}

	@Override
	public List<ContentObject> corejs() {
		return asList("corejs");
	}

	@Override
	public List<ContentObject> livejs() {
		return asList("livejs");
	}

	@Override
	public List<ContentObject> mockjs() {
		return asList("mockjs");
	}

	@Override
	public List<ContentObject> flims() {
		// Reads the field named flim, not flims.
		return asList("flim");
	}

	/**
	 * Does an unchecked cast of the stored field, so a value of another type is not caught here
	 * and fails only where the list is used. When the field is absent, a fresh ArrayList is
	 * returned, so callers can iterate without a null check.
	 */
	private List<ContentObject> asList(String fld) {
		List<ContentObject> ret = (List<ContentObject>) codepkgvers.get(fld);
		if (ret == null)
			return new ArrayList<>();
		return ret;
	}

}
