// Stand-in for the FL runtime test runner's module loader, which cannot be had here (the runner
// hands it to JVMTestPlugin.ready): only the members plug-ins call.
package org.torsarix.jvm.fl;

public interface TestModuleLoader {
	// the class the runner creates to serve the named module in tests
	void configureModule(String name, Class<?> module);
	// the class the runner creates when a test uses the contract
	void register(String contract, String implementation);
}
