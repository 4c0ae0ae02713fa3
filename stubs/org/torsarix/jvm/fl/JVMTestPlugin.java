// Stand-in for the FL runtime's test-runner plug-in contract, which cannot be had here: the test
// runner calls ready on each plug-in with its module loader before the tests run.
package org.torsarix.jvm.fl;

public interface JVMTestPlugin {
	void ready(TestModuleLoader helper, ClassLoader loader);
}
