// Stand-in for the FL compiler's view of a package version's content, list by list.
package org.torsarix.jvm.rallavan;

import java.util.List;

public interface PackageSources {
	String getPackageName();
	List<ContentObject> webs();
	List<ContentObject> sources();
	List<ContentObject> unitTests();
	List<ContentObject> assemblies();
	List<ContentObject> systemTests();
	List<ContentObject> corejs();
	List<ContentObject> livejs();
	List<ContentObject> mockjs();
	List<ContentObject> flims();
}
