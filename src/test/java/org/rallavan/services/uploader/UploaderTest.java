/*
 * Drives the uploader service end to end over in-memory storage. The instance initializer wires a
 * data store and the code uploader onto one broker. Each test goes through call, which runs one
 * uploader operation inside a fresh unit of work for a signed-in user of test.com and returns what
 * that operation reported to a recording FileProvider. uploadPackages builds the shared starting
 * state of a core library, two module libraries and app 1.0. byKey reads results back through the
 * secondary key index of the apps arena.
 */
package org.rallavan.services.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;
import org.torsarix.jvm.rallavan.MemoryContentObject;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.FileProvider;
import org.rallavan.Uploader;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.concepts.EntityReference;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.deployment.fl.JVMApplicationAssembly;
import org.rallavan.deployment.fl.JVMPackageInfo;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.storage.memory.Stored;
import org.rallavan.tdastore.MemoryZiidRangeProvider;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.InternalContentStorage;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.SimpleBroker;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;

public class UploaderTest {
	private final MemoryTDAStorage storage = new MemoryTDAStorage();
	private final RallavanClassLoader loader = new RallavanClassLoader();
	/**
	 * Transaction manager shared by the uploader and by call, which opens each unit of work from
	 * it.
	 */
	private final ThreadAwareTxManager txm = new ThreadAwareTxManager(storage, loader);
	private final ZiIdURLFactory factory = new ZiIdURLFactory(new MemoryZiidRangeProvider());
	private final InternalContentStorage cs = new InternalContentStorage();
	private final SimpleBroker broker = new SimpleBroker(loader);
	private final Uploader uploader;
	/**
	 * Log filled by the Calls callbacks; call clears it before each operation and returns a copy,
	 * so each result list covers one operation only.
	 */
	private final List<Object> calls = new ArrayList<>();
	{
		RallavanDataStore ds = new RallavanDataStore(broker, storage, factory, loader, new UUIDHandlerNameProvider());
		// The constructed uploader is not kept: the test relies on its constructor making it
		// reachable through the broker, where the next line looks it up by interface.
		// Runnable::run makes any task handed to that argument run at once on the thread that
		// hands it over.
		new RallavanCodeUploader(ds, storage, cs, broker, Runnable::run, txm, factory, new UUIDHandlerNameProvider());
		uploader = broker.require(Uploader.class);
	}

	/**
	 * Records each callback as a string in calls, in arrival order: 'file ' plus the first
	 * argument, 'success', or 'failure ' plus the error.
	 */
	class Calls implements FileProvider {
		public Object file(FLEvalContext cx, Object[] args) {
			// Returns the boolean from List.add, which is true for an ArrayList.
			return calls.add("file " + args[0]);
		}

		public void success(EvalContext cx) {
			calls.add("success");
		}

		public void failure(EvalContext cx, Object error) {
			calls.add("failure " + error);
		}
	}

	/**
	 * Lets a test pass one uploader operation as a lambda for call to run.
	 */
	interface Call {
		void call(Uploader u, FLEvalContext cx);
	}

	// a unit of work for a logged-in user of test.com
	private List<Object> call(Call c) {
		// Clearing first keeps entries from an earlier call out of this result.
		calls.clear();
		UnitOfWork uow = txm.newUnit();
		uow.trait(UOWHost.class, new UOWHost("test.com"));
		// The signed-in user is a data ziid under test.com, exposed to the operation through the
		// RallavanUOW trait.
		uow.trait(RallavanUOW.class, (RallavanUOW) () -> factory.simple("data", "test.com", "identity", "u1"));
		// The unit of work itself is passed as the evaluation context, so UnitOfWork has to be an
		// FLEvalContext for this cast to succeed.
		c.call(uploader, (FLEvalContext) uow);
		// Blocks until the operation finishes, so every callback has been recorded before the copy
		// below is taken.
		uow.waitForResult();
		return new ArrayList<>(calls);
	}

	/**
	 * Wraps content objects in a mutable ArrayList, since List.of alone gives an unmodifiable
	 * list.
	 */
	private static List<ContentObject> cos(ContentObject... cos) {
		return new ArrayList<>(List.of(cos));
	}

	/**
	 * Looks an entity up through a secondary index. The key is the seckey form of the apps arena
	 * URI of test.com, followed by the secondary class name and then each field, for example
	 * PackageByNameVersion, then 'app', then '1.0'. The stored SecondaryKeyEntry points at the
	 * entity, which is loaded in turn; null means no entry exists for that key.
	 */
	private Object byKey(Class<?> secondary, String... fields) {
		ZiIdURI key = ((ZiIdURI) factory.simple("data", "test.com", "arena", "apps")).makeScheme("seckey").append(secondary.getName());
		for (String f : fields)
			key = key.append(f);
		SecondaryKeyEntry ske = (SecondaryKeyEntry) Stored.get(storage, key.toString());
		return ske == null ? null : Stored.get(storage, ske.pointsTo().toString());
	}

	/**
	 * Builds the common starting state and checks that each step reports only success. lib.js goes
	 * into content storage and becomes core library 1.0; mod and dep become module libraries 2.0;
	 * app 1.0 is created with mod as a module and dep as a dependency. Returns app 1.0 as stored.
	 */
	private CodePackageVersion uploadPackages() throws Exception {
		cs.upload("lib.js", new MemoryContentObject("lib.js", "var lib;".getBytes()).asStream(), "text/javascript", 0, true);
		assertEquals(List.of("success"), call((u, cx) -> u.provideTorsarixLib(cx, new Object[] { "1.0", cos(cs.get("lib.js")), cos(), cos(), new Calls() })));
		for (String m : List.of("mod", "dep"))
			assertEquals(List.of("success"), call((u, cx) -> u.provideModuleLib(cx, new Object[] { m, "2.0", cos(), cos(), cos(), new Calls() })));
		assertEquals(List.of("success"), call((u, cx) -> u.newPackage(cx, new Object[] { "app", "1.0", List.of("mod"), List.of("dep"), new Calls() })));
		return (CodePackageVersion) byKey(PackageByNameVersion.class, "app", "1.0");
	}

	/**
	 * Turns an entity reference into the string of the id it refers to, for comparing against
	 * id().
	 */
	private static String ref(Object er) {
		return ((EntityReference) er).refersTo().toString();
	}

	@Test
	public void newPackageRecordsThePackageAndVersionAndResolvesTheDependencies() throws Exception {
		CodePackageVersion cpv = uploadPackages();
		assertEquals("app", ((CodePackage) byKey(PackageByName.class, "app")).get("packageName"));
		// The core library is recorded under the package name flascklib, so the version's
		// flascklib field must refer to flascklib 1.0.
		assertEquals(((CodePackageVersion) byKey(PackageByNameVersion.class, "flascklib", "1.0")).id(), ref(cpv.get("flascklib")));
		assertEquals(((CodePackageVersion) byKey(PackageByNameVersion.class, "mod", "2.0")).id(), ref(((List<?>) cpv.get("modules")).get(0)));
		assertEquals(((CodePackageVersion) byKey(PackageByNameVersion.class, "dep", "2.0")).id(), ref(((List<?>) cpv.get("dependencies")).get(0)));

		// A dependency name with no package behind it ends in one failure naming it, and no
		// success is recorded.
		List<Object> bad = call((u, cx) -> u.newPackage(cx, new Object[] { "bad", "1.0", List.of(), List.of("nothere"), new Calls() }));
		assertEquals("failure no such dependency nothere", bad.get(0));
		assertFalse(bad.contains("success"));
		// a lookup that fails (an empty name or version) is reported
		for (String[] nv : new String[][] { { "", "1.0" }, { "app", "" } })
			assertTrue(call((u, cx) -> u.newPackage(cx, new Object[] { nv[0], nv[1], List.of(), List.of(), new Calls() })).get(0).toString().contains("invalid key field"));
	}

	@Test
	public void webzipsAreSplitIntoContentStorageAndListedOnTheVersion() throws Exception {
		// cpv is fetched before webzips runs and read after it, so the assertion depends on that
		// object showing the updated webzips list.
		CodePackageVersion cpv = uploadPackages();
		// A one-entry zip whose index.html holds a single card named main with a title field.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("index.html"));
			zos.write("<div id='flas-card-main'><h1 id='flas-content-title'>T</h1></div>".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(List.of("success"), call((u, cx) -> u.webzips(cx, new Object[] { "app", "1.0", cos(new MemoryContentObject("web.zip", zip.toByteArray())), new Calls() })));
		List<String> keys = new ArrayList<>();
		for (Object co : (List<?>) cpv.get("webzips"))
			keys.add(((ContentObject) co).key());
		// Split output is stored under packages/<name>/<version>/web/, with one html and one json
		// entry for the card.
		assertEquals(List.of("packages/app/1.0/web/cards/main.html", "packages/app/1.0/web/cards/main.json"), keys);
		// The listed keys must also resolve in content storage.
		assertNotNull(cs.get(keys.get(0)));
	}

	@Test
	public void provideFileHandsTheFileToTheFileProvider() throws Exception {
		uploadPackages();
		// The file callback receives the contents of lib.js, giving 'file var lib;', before
		// success is reported. The core library's files are addressed by package flascklib 1.0 and
		// the third argument corejs.
		assertEquals(List.of("file var lib;", "success"), call((u, cx) -> u.provideFile(cx, new Object[] { "flascklib", "1.0", "corejs", "lib.js", new Calls() })));
		List<Object> none = call((u, cx) -> u.provideFile(cx, new Object[] { "nopkg", "1.0", "corejs", "lib.js", new Calls() }));
		// The assertion message is the whole result list, so a failing run shows what came back.
		assertTrue(none.toString(), none.get(0).toString().contains("There is no package nopkg:1.0"));
	}

	@Test
	public void deployCompilesStoresTheAssemblyAndMarksTheVersionDeployed() throws Exception {
		uploadPackages();
		// Version 1.1 has mod as its module and no dependencies.
		assertEquals(List.of("success"), call((u, cx) -> u.newPackage(cx, new Object[] { "app", "1.1", List.of("mod"), List.of(), new Calls() })));
		CodePackageVersion cpv = (CodePackageVersion) byKey(PackageByNameVersion.class, "app", "1.1");
		// Sources are set straight on the stored version rather than uploaded; this two-line
		// main.fl gives the '2 lines' in the expected app.js.
		cpv.set("sources", cos(new MemoryContentObject("main.fl", "card Main\n\ttemplate main\n".getBytes(StandardCharsets.UTF_8))));
		assertEquals(List.of("success"), call((u, cx) -> u.deploy(cx, new Object[] { "app", "1.1", new Calls() })));

		// The generated JavaScript is written to content storage under packages/app/1.1/js/app.js.
		assertEquals("var app = {};\n// main.fl: 2 lines\n", read(cs.get("packages/app/1.1/js/app.js")));
		assertEquals(true, cpv.get("deployed"));
		assertEquals("1.1", ((CodePackage) byKey(PackageByName.class, "app")).get("latestVersion"));
		// Deploy also makes classes of package app loadable through the shared class loader.
		assertNotNull(loader.loadClass("app.PACKAGEFUNCTIONS"));
		// The assembly is stored under the assembler scheme of test.com with id app. Its packages
		// list has the core library first, holding lib.js, and app at index 2.
		JVMApplicationAssembly asm = (JVMApplicationAssembly) Stored.get(storage, factory.simple("assembler", "test.com", "assembly", "app").toString());
		List<?> pkgs = (List<?>) asm.get("packages");
		assertEquals(List.of("lib.js"), keys(pkgs.get(0)));
		assertEquals(List.of("packages/app/1.1/js/app.js"), keys(pkgs.get(2)));

		List<Object> none = call((u, cx) -> u.deploy(cx, new Object[] { "app", "9.9", new Calls() }));
		assertTrue(none.toString(), none.get(0).toString().contains("There is no package app:9.9"));
	}

	/**
	 * Collects the content keys of a JVMPackageInfo's javascript list, in order.
	 */
	private static List<String> keys(Object pkg) {
		List<String> ret = new ArrayList<>();
		for (Object co : (List<?>) ((JVMPackageInfo) pkg).get("javascript"))
			ret.add(((ContentObject) co).key());
		return ret;
	}

	/**
	 * Reads a content object fully and decodes it as UTF-8.
	 */
	private static String read(ContentObject co) throws Exception {
		return new String(co.asStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
