/*
 * Test plugin hook: when the test module loader is ready, it configures the "rallavan" module from
 * the in-memory test module class and maps the DataStore name to ContainerDataStore.
 */
package org.rallavan.container;

import org.torsarix.jvm.fl.JVMTestPlugin;
import org.torsarix.jvm.fl.TestModuleLoader;
import org.pelmeren.exceptions.WrappedException;

public class ConfigureTests implements JVMTestPlugin {

	@Override
	public void ready(TestModuleLoader helper, ClassLoader loader) {
		try {
			// The false flag loads the class through the supplied loader without running its
			// static initialisers.
			helper.configureModule("rallavan", Class.forName("org.rallavan.storage.memory.RallavanTestModule", false, loader));
			helper.register("org.rallavan.DataStore", "org.rallavan.container.ContainerDataStore");
		} catch (ClassNotFoundException e) {
			throw WrappedException.wrap(e);
		}
	}

}
