/*
 * Tests that ConfigureTests.ready registers the module and the data store with a mocked
 * TestModuleLoader, and that a loader unable to see the module stops it with a wrapped
 * ClassNotFoundException.
 */
package org.rallavan.container;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jmock.Expectations;
import org.jmock.Mockery;
import org.junit.Test;
import org.pelmeren.exceptions.WrappedException;
import org.rallavan.storage.memory.RallavanTestModule;
import org.torsarix.jvm.fl.TestModuleLoader;

public class ConfigureTestsTest {
	private final Mockery context = new Mockery();
	private final TestModuleLoader helper = context.mock(TestModuleLoader.class);

	@Test
	public void theModuleAndTheDataStoreAreRegisteredWithTheTestRunner() {
		context.checking(new Expectations() {{
			oneOf(helper).configureModule("rallavan", RallavanTestModule.class);
			oneOf(helper).register("org.rallavan.DataStore", "org.rallavan.container.ContainerDataStore");
		}});
		new ConfigureTests().ready(helper, getClass().getClassLoader());
		context.assertIsSatisfied();
	}

	@Test
	public void aLoaderWithoutTheModuleStopsTheSetUp() {
		try {
			// No expectations are set here, so under jMock any call on the mock before the failure
			// would itself fail the test.
			new ConfigureTests().ready(helper, ClassLoader.getPlatformClassLoader());
			fail("configured without the module");
		} catch (WrappedException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}
}
