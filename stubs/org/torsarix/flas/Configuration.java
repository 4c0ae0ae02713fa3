// Stand-in for the FL compiler's configuration: the errors it reports to and the packages it links against.
package org.torsarix.flas;

import java.util.List;

import org.torsarix.flas.errors.ErrorResult;
import org.torsarix.jvm.rallavan.PackageSources;

public class Configuration {
	public final ErrorResult errors;
	public PackageSources flascklibCPV;
	public List<PackageSources> dependencies;
	public List<PackageSources> moduleCOs;
	public String jstestdir;
	public boolean genapps;

	public Configuration(ErrorResult errors, String[] args) {
		this.errors = errors;
	}
}
