/*
 * Deploys one package version by compiling it and storing the output. The two nested handlers
 * receive the looked-up package and version records and load them, with ids for the library,
 * dependencies and modules, into named slots on a Relation. invokeCompiler then receives those
 * same slot names as parameters, builds the compiler Configuration and runs Main.uploader with a
 * StoreAssembly that stores what the compiler produces. Any failure is passed to the unit of
 * work's fatalError. reply and error report the final outcome to the IdempotentHandler.
 */
package org.rallavan.services.uploader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.torsarix.flas.Configuration;
import org.torsarix.flas.Main;
import org.torsarix.flas.errors.ErrorResult;
import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.core.concepts.EntityReference;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Relation handler for deploying one package version. The strings "invokeCompiler", "reply" and
 * "error" in RallavanCodeUploader.deploy name methods here, so renaming any of them breaks that
 * wiring.
 */
public class DeployPackage implements RelationHandler {
	/**
	 * Given the version record as args[0], loads it into "codepkgvers" and turns its references
	 * into slot requests that invokeCompiler later reads under the same names.
	 */
	public static final class CompileIt implements DataHandler, DessicatableHandler {
		private final Relation r;
		private final String packageName;
		private final String version;

		public CompileIt(Relation r, String packageName, String version) {
			this.r = r;
			this.packageName = packageName;
			this.version = version;
		}

		public String _handlerID() {
			return null;
		}

		public Dessication _dessication() {
			return null;
		}

		@Override
		public void success(EvalContext cx) {
			// we will ignore it; the actual work is done in value()
		}

		/**
		 * The error is cast to String, so the caller must pass a message string here.
		 */
		@Override
		public void failure(EvalContext cx, Object error) {
			((UnitOfWork)cx).fatalError(new RuntimeException((String)error));
		}

		/**
		 * Reached when no version matches, so the fatal error names both parts, e.g. "There is no
		 * package app:2.1".
		 */
		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			((UnitOfWork)cx).fatalError(new RuntimeException("There is no package " + packageName + ":" + version));
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			// The catch covers the casts below too, so a record of an unexpected shape fails the
			// unit of work instead of throwing out of value().
			try {
				CodePackageVersion cpv = (CodePackageVersion) args[0];
				r.load("codepkgvers", cpv);
				// When the version has a library reference, the slot is filled by fetching that
				// id; otherwise it is loaded as null, so invokeCompiler sees null and leaves
				// flascklibCPV alone.
				if (cpv._field_flascklib(cx, null) != null) {
					EntityReference er = (EntityReference) cpv._field_flascklib(cx, null);
					r.get("flascklib", er.refersTo().toString());
				} else {
					r.load("flascklib", null);
				}
				List<EntityReference> deps = (List<EntityReference>) cpv._field_dependencies(cx, null);
				// A null list and an empty list are treated alike: the slot becomes null, not an
				// empty list.
				if (deps == null || deps.isEmpty())
					r.load("dependencies", null);
				else {
					// Each reference becomes its target id, so three dependencies give three ids
					// to getList.
					List<String> dlist = new ArrayList<>();
					for (EntityReference er : deps)
						dlist.add(er.refersTo().toString());
					r.getList("dependencies", dlist);
				}
				List<EntityReference> modules = (List<EntityReference>) cpv._field_modules(cx, null);
				if (modules == null || modules.isEmpty())
					r.load("modules", null);
				else {
					List<String> dlist = new ArrayList<>();
					for (EntityReference er : modules)
						dlist.add(er.refersTo().toString());
					r.getList("modules", dlist);
				}
			} catch (Throwable t) {
				((UnitOfWork)cx).fatalError(t);
			}
			return null;
		}

		public Object name() {
			return null;
		}
		
	}
	
	/**
	 * Loads the package record given as args[0] into the "codepkg" slot, or fails the unit of work
	 * when no package is found.
	 */
	public final static class RememberPackage implements DataHandler, DessicatableHandler {
		private final Relation r;
		private final String packageName;

		public RememberPackage(Relation r, String packageName) {
			this.r = r;
			this.packageName = packageName;
		}

		public String _handlerID() {
			return null;
		}
		
		public Dessication _dessication() {
			return null;
		}
		
		@Override
		public void success(EvalContext cx) {
			// we will ignore it; the actual work is done in value()
		}
		
		@Override
		public void failure(EvalContext cx, Object error) {
			((UnitOfWork)cx).fatalError(new RuntimeException((String)error));
		}
		
		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			((UnitOfWork)cx).fatalError(new RuntimeException("There is no package " + packageName));
			return null;
		}
		
		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			try {
				CodePackage cp = (CodePackage) args[0];
				r.load("codepkg", cp);
			} catch (Throwable t) {
				((UnitOfWork)cx).fatalError(t);
			}
			return null;
		}
		
		public Object name() {
			return null;
		}
		
	}

	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private TDAStorage storage;
	private TxManager txmgr;
	private ContentStorage cs;
	private ZiIdFactory factory;
	private final UnitOfWork uow;
	private String packageName;
	private String version;
	private IdempotentHandler ih;
	private FLEvalContext cx;
	private RallavanClassLoader classLoader;
	private final ErrorResult errors;
	private final Configuration config;

	/**
	 * The unit of work is also used as the evaluation context, so it must be an FLEvalContext as
	 * well.
	 */
	public DeployPackage(TDAStorage storage, TxManager txmgr, ContentStorage cs, ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String packageName, String version, IdempotentHandler ih, RallavanClassLoader classLoader) {
		this.storage = storage;
		this.txmgr = txmgr;
		this.cs = cs;
		this.factory = factory;
		this.uow = uow;
		this.packageName = packageName;
		this.version = version;
		this.ih = ih;
		this.classLoader = classLoader;
		this.cx = (FLEvalContext)uow;
		this.errors = new ErrorResult();
		// The same ErrorResult goes to this Configuration and to Main.uploader, and invokeCompiler
		// reads hasErrors from it; it is not cleared between calls.
		this.config = new Configuration(errors, new String[0]);
	}
	
	public Object rememberPackage(Relation r) {
		return new RememberPackage(r, packageName);
	}

	public DataHandler compileIt(Relation r) {
		return new CompileIt(r, packageName, version);
	}

	public void invokeCompiler(Relation r, @Slot("codepkg") CodePackage codepkg, @Slot("codepkgvers") CodePackageVersion codepkgvers, @Slot("flascklib") CodePackageVersion flascklib, @Slot("modules") List<CodePackageVersion> modules, @Slot("dependencies") List<CodePackageVersion> dependencies) throws IOException {
		logger.info("flascklib = " + flascklib + " modules = " + modules + " dependencies = " + dependencies);
		if (flascklib != null)
			config.flascklibCPV = new COPackageSources(flascklib);
		// Both lists are replaced on every call, so a repeated call on the same instance does not
		// keep earlier entries.
		config.dependencies = new ArrayList<>();
		if (dependencies != null) {
			for (CodePackageVersion cpv : dependencies) {
				config.dependencies.add(new COPackageSources(cpv));
			}
		}
		config.moduleCOs = new ArrayList<>();
		if (modules != null) {
			for (CodePackageVersion cpv : modules) {
				config.moduleCOs.add(new COPackageSources(cpv));
			}
		}
		// A new temporary directory is made on every call and removed once the compiler is done.
		config.jstestdir = Files.createTempDirectory("testhtml").toFile().getPath();
		config.genapps = false;
		// The store gets the package and version records so it can mark them deployed and record
		// uploaded files.
		StoreAssembly storer = new StoreAssembly(cx, storage, txmgr, factory, cs, classLoader, version, codepkg, codepkgvers);
		try
		{
			logger.info("compiling " + codepkgvers.id());
			Main.uploader(errors, config, new COPackageSources(codepkgvers), storer);
			logger.info("returning " + (errors.hasErrors() ? "failure":"success"));
			// Errors the compiler reports without throwing still fail the unit of work, joined
			// into one message.
			if (errors.hasErrors())
				uow.fatalError(new RuntimeException(errors.singleString()));
		}
		catch (Throwable ex) {
			logger.error("error in deploy call to compiler", ex);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			uow.fatalError(ex);
		}
		finally {
			// Sorting in reverse puts each file before its parent directory, so directories are
			// empty when deleted; a failed delete returns false and is ignored.
			try (Stream<Path> files = Files.walk(Path.of(config.jstestdir))) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	public void reply(Relation r) {
		ih.success(cx);
	}

	/**
	 * A null error is reported as "unknown error" rather than failing here.
	 */
	public void error(TxError error) {
		String msg = "unknown error";
		if (error != null)
			msg = error.toString();
		ih.failure(cx, msg);
	}
}
