/*
 * Accepts package creation, web zip attachment, file requests, deploys and JS library uploads,
 * each run as a relation on the caller's unit of work. Each method builds the apps arena id from
 * the unit of work's host, creates a handler object, registers it as a relation, and starts
 * data-store lookups whose callbacks come from that handler. It then lists the slots to wait for
 * and the handler methods to run for logic, commit and rollback, and calls makeReady last. Methods
 * return null; outcomes are reported by the handlers, which are given the IdempotentHandler or
 * FileProvider taken from args.
 */
package org.rallavan.services.uploader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.FileProvider;
import org.rallavan.Uploader;
import org.rallavan.common.UOWHost;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.UUIDHandlerNameProvider;
import org.pelmeren.exceptions.NotImplementedException;
import org.pelmeren.exceptions.WrappedException;

/**
 * Registers itself with the broker as the Uploader. Every method reads positional args, builds a
 * relation handler and starts a secondary-key lookup whose callback fills the handler's slots.
 * Setup failures are thrown to the caller, not reported to the IdempotentHandler.
 */
public class RallavanCodeUploader implements Uploader {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final DataStore ds;
	private final TDAStorage storage;
	private final ContentStorage cs;
	private final TxManager txmgr;
	private final ZiIdFactory factory;
	private final HandlerNameProvider handlerNameProvider;
	/**
	 * Held as a plain ClassLoader taken from the broker; only deploy narrows it, by casting to
	 * RallavanClassLoader.
	 */
	private final ClassLoader classLoader;

	public RallavanCodeUploader(@Param("datastore") DataStore ds, @Param("storage") TDAStorage tdastorage, @Param("contentStore") ContentStorage cs, @Param("broker") ZiwshBroker broker, @Param("executor") Executor exec, @Param("txmanager") TxManager txmgr, @Param("factory") ZiIdFactory factory, @Param("handlerNameProvider") HandlerNameProvider handlerNameProvider) {
		this.ds = ds;
		this.storage = tdastorage;
		this.cs = cs;
		this.txmgr = txmgr;
		this.factory = factory;
		this.handlerNameProvider = handlerNameProvider;
		classLoader = broker.getClassLoader();
		// Registration happens in the constructor, so building an instance is what makes it the
		// broker's Uploader.
		broker.register(Uploader.class, this);
	}

	public Object name() {
		throw new NotImplementedException();
	}

	/**
	 * Args: name, version, module names, dependency names, IdempotentHandler.
	 */
	public Object newPackage(FLEvalContext cx, Object[] args) {
		// The casts and argument reads sit outside the try, so a context that is not a UnitOfWork,
		// a short args array or a wrong argument type throws directly instead of being wrapped by
		// WrappedException.
		UnitOfWork uow = (UnitOfWork) cx;
		String name = (String) args[0];
		String version = (String) args[1];
		@SuppressWarnings("unchecked")
		List<String> modules = (List<String>) args[2];
		@SuppressWarnings("unchecked")
		List<String> dependencies = (List<String>) args[3];
		IdempotentHandler ih = (IdempotentHandler)args[4];

		try {
			// The arena id is built from the same four parts in every method, so all lookups for
			// one host search the same apps arena.
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			CreateNewPackage cnp = new CreateNewPackage(factory, uow, ds, appArena, name, version, modules, dependencies, ih, handlerNameProvider);
			Relation r = uow.relation(cnp);
			// Lookup by name alone: the key list has one element, and the callback returned by
			// cnp.packages(r) is what later fills the relation's slots.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(name), cnp.packages(r) });
			// The relation waits for codepkgvers in the background before the resolveDependencies
			// logic step runs.
			r.background("codepkgvers");
			r.logic("resolveDependencies");
			// No whenRolledBack step is registered here, unlike webzips, provideFile and deploy,
			// so a rollback calls no error method on CreateNewPackage.
			r.whenCommitted("reply");
			// Called only after every step has been registered on the relation.
			r.makeReady();
		} catch (Exception ex) {
			// Something went wrong - no point carrying on
			throw WrappedException.wrap(ex);
		}
		return null;
	}

	/**
	 * Args: package, version, content objects, IdempotentHandler; the lookup uses both name and
	 * version.
	 */
	public Object webzips(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String pkg = (String) args[0];
		String version = (String) args[1];
		@SuppressWarnings("unchecked")
		List<ContentObject> cos = (List<ContentObject>) args[2];
		IdempotentHandler ih = (IdempotentHandler)args[3];

		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			AttachWebZip awz = new AttachWebZip(cs, factory, uow, ds, appArena, pkg, version, cos, ih);
			Relation r = uow.relation(awz);
			// The key is the two-element list [pkg, version], matching the PackageByNameVersion
			// index; doWork(r) supplies the callback.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByNameVersion.class.getName(), Arrays.asList(pkg, version), awz.doWork(r) });
			r.whenCommitted("reply");
			// The string names the handler method to run on rollback, which is expected to report
			// the failure.
			r.whenRolledBack("error");
			r.makeReady();
		} catch (Exception ex) {
			// Something went wrong - no point carrying on
			throw WrappedException.wrap(ex);
		}
		return null;
	}

	/**
	 * Args: package, version, kind, file name, FileProvider.
	 */
	public Object provideFile(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String pkg = (String) args[0];
		String version = (String) args[1];
		String kind = (String) args[2];
		String fileName = (String) args[3];
		FileProvider fp = (FileProvider)args[4];

		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			ProvideFile pf = new ProvideFile(cs, factory, uow, ds, appArena, pkg, version, kind, fileName, fp);
			Relation r = uow.relation(pf);
			// Same lookup as webzips, but the callback from handleCode(r) drives ProvideFile,
			// which answers through the FileProvider rather than an IdempotentHandler.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByNameVersion.class.getName(), Arrays.asList(pkg, version), pf.handleCode(r) });
			r.whenCommitted("reply");
			r.whenRolledBack("error");
			r.makeReady();
		} catch (Exception ex) {
			// Something went wrong - no point carrying on
			throw WrappedException.wrap(ex);
		}
		return null;
	}

	/**
	 * Args: package, version, IdempotentHandler. The 30-second wait is set before any lookup
	 * starts.
	 */
	public Object deploy(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		uow.setWaitTime(30, TimeUnit.SECONDS);
		String pkg = (String) args[0];
		String version = (String) args[1];
		IdempotentHandler ih = (IdempotentHandler)args[2];
		
		try {
			logger.info("retrieving pkg " + pkg + ":" + version);
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			// The field is typed ClassLoader, so the cast fails at runtime if the broker's loader
			// is not a RallavanClassLoader.
			DeployPackage dp = new DeployPackage(storage, txmgr, cs, factory, uow, ds, appArena, pkg, version, ih, (RallavanClassLoader)classLoader);
			// The relation calls methods on dp by name, so the strings below must match
			// DeployPackage's method names.
			Relation r = uow.relation(dp);
			// Two lookups feed one relation: by name for codepkg, and by name and version for the
			// other slots read by invokeCompiler.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(pkg), dp.rememberPackage(r) });
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByNameVersion.class.getName(), Arrays.asList(pkg, version), dp.compileIt(r) });
			// These four slots are the ones RememberPackage and CompileIt load, and invokeCompiler
			// takes them as @Slot parameters along with flascklib.
			r.background("codepkg");
			r.background("codepkgvers");
			r.background("modules");
			r.background("dependencies");
			// invokeCompiler runs the compiler once the slots are filled, and fails the unit of
			// work if compile errors are collected.
			r.logic("invokeCompiler");
			r.whenCommitted("reply");
			r.whenRolledBack("error");
			r.makeReady();
		} catch (Exception ex) {
			// Something went wrong - no point carrying on
			throw WrappedException.wrap(ex);
		}
		return null;
	}

	/**
	 * The package name is fixed to "flascklib", so args start with the version: version, corejs,
	 * livejs, mockjs, IdempotentHandler.
	 */
	@SuppressWarnings("unchecked")
	public Object provideTorsarixLib(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String name = "flascklib";
		String version = (String) args[0];
		List<ContentObject> corejs = (List<ContentObject>) args[1];
		List<ContentObject> livejs = (List<ContentObject>) args[2];
		List<ContentObject> mockjs = (List<ContentObject>) args[3];
		IdempotentHandler ih = (IdempotentHandler)args[4];

		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			// Modules and dependencies are passed as null, and a fresh UUIDHandlerNameProvider is
			// used in place of the injected handlerNameProvider.
			CreateNewPackage cnp = new CreateNewPackage(factory, uow, ds, appArena, name, version, null, null, ih, new UUIDHandlerNameProvider());
			Relation r = uow.relation(cnp);
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(name), cnp.packages(r) });
			// The three JS lists are loaded into slots directly rather than looked up, so
			// attachJsToCPV only waits for codepkgvers.
			r.load("corejs", corejs);
			r.load("livejs", livejs);
			r.load("mockjs", mockjs);
			r.background("codepkgvers");
			r.logic("attachJsToCPV");
			// As in newPackage, only a commit step is registered; no rollback method is named.
			r.whenCommitted("reply");
			r.makeReady();
		} catch (Exception ex) {
			// Something went wrong - no point carrying on
			throw WrappedException.wrap(ex);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public Object provideModuleLib(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String name = (String) args[0];
		String version = (String) args[1];
		List<ContentObject> corejs = (List<ContentObject>) args[2];
		List<ContentObject> livejs = (List<ContentObject>) args[3];
		List<ContentObject> mockjs = (List<ContentObject>) args[4];
		IdempotentHandler ih = (IdempotentHandler)args[5];

		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			CreateNewPackage cnp = new CreateNewPackage(factory, uow, ds, appArena, name, version, null, null, ih, new UUIDHandlerNameProvider());
			Relation r = uow.relation(cnp);
			// Lookup by name only; the version is handled by CreateNewPackage itself through its
			// codepkgvers slot.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(name), cnp.packages(r) });
			r.load("corejs", corejs);
			r.load("livejs", livejs);
			r.load("mockjs", mockjs);
			r.background("codepkgvers");
			r.logic("attachJsToCPV");
			r.whenCommitted("reply");
			r.makeReady();
		} catch (Exception ex) {
			// Something went wrong - no point carrying on
			throw WrappedException.wrap(ex);
		}
		return null;
	}
}
