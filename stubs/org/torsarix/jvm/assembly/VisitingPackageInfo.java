// Stand-in for the FL runtime's visitor of an application assembly: the calls the traversers make.
package org.torsarix.jvm.assembly;

import org.torsarix.jvm.rallavan.ContentObject;

public interface VisitingPackageInfo {
	WaitAMo begin();
	WaitAMo title(String title);
	WaitAMo afterTitle();
	WaitAMo templates(ContentObject templates);
	WaitAMo beginCss();
	WaitAMo css(String path);
	WaitAMo endCss();
	WaitAMo beginImportMap();
	WaitAMo mapJavascript(String from, String to);
	WaitAMo endImportMap();
	WaitAMo beginJs();
	WaitAMo javascript(String path);
	WaitAMo endJs();
	WaitAMo beginInit();
	WaitAMo initializer(CardInitializer init);
	WaitAMo endInit();
	WaitAMo end();
	void done();
}
