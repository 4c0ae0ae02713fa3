// Stand-in for the FL runtime's application assembly: what a deployed application is made of.
package org.torsarix.jvm.assembly;

public interface ApplicationAssembly {
	Activatable visitAsync(String appname, VisitingPackageInfo v);
}
