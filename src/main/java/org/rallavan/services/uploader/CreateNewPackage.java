/*
 * Drives creation or refresh of a code package and one of its versions inside a unit of work, as a
 * set of relation steps and lookup callbacks. A lookup by name routes to PackagesHandler. If the
 * name is unknown, it requests createPackage, which in turn requests createVersion. If the name is
 * known, a name-and-version lookup routes to VersionsHandler, which either requests createVersion
 * or resets and loads the existing version. Once the codepkgvers slot is filled,
 * resolveDependencies issues lookups whose two-stage callbacks attach references and count down
 * depcount until dependenciesReady is loaded. attachJsToCPV then records the JavaScript lists and
 * the latest version, and reply reports success and sends notifications. The steps share the
 * package, version and key fields of this instance.
 */
package org.rallavan.services.uploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.fl.JVMEntityReference;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.services.datastore.NotifyDataHandlerSubscriber;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class CreateNewPackage implements RelationHandler {
	/**
	 * Selects which field of the version AttachDependencyVersion writes the found reference into.
	 */
	public enum Type {
		FLASCKLIB, MODULE, DEPENDENCY
	};

	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ZiIdFactory factory;
	private final UnitOfWork uow;
	private final FLEvalContext cx;
	private final DataStore ds;
	private final ZiId appArena;
	private final String name;
	private final String version;
	private final List<String> modules;
	private final List<String> dependencies;
	private final IdempotentHandler ih;
	private final HandlerNameProvider handlerNameProvider;

	/**
	 * First stage of a dependency lookup. It receives the CodePackage found by name, reads its
	 * latest version, and chains a second lookup by name and version. Every error path records
	 * failure with ih, marks the unit of work fatal, and still loads dependenciesReady with the
	 * error or the requested name, so the waiting step is released.
	 */
	public class FindDependencyVersion implements DataHandler, DessicatableHandler {
		private final Relation r;
		private final CodePackageVersion codepkgvers;
		private final Type ty;
		private final String askedFor;
		private final String handlerID;

		public FindDependencyVersion(Relation r, CodePackageVersion codepkgvers, Type ty, String askedFor, String handlerID) {
			this.r = r;
			this.codepkgvers = codepkgvers;
			this.ty = ty;
			this.askedFor = askedFor;
			this.handlerID = handlerID;
		}

		public String _handlerID() {
			return handlerID;
		}

		public Dessication _dessication() {
			return null;
		}

		@Override
		public void success(EvalContext cx) {
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			logger.error("failure recovering dependency " + error);
			ih.failure(cx, error);
			((UnitOfWork) cx).fatalError(new RuntimeException((String) error));
			r.load("dependenciesReady", error);
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			logger.error("no such dependency " + askedFor);
			ih.failure(cx, "no such dependency " + askedFor);
			((UnitOfWork) cx).fatalError(new RuntimeException("no such dependency " + askedFor));
			r.load("dependenciesReady", askedFor);
			return null;
		}

		public Object name() {
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			CodePackage cp = (CodePackage) args[0];
			// latestVersion is set only by attachJsToCPV. A package whose creation never reached
			// that step therefore has none and is treated as unusable here.
			String rv = (String)cp._field_latestVersion(cx, new Object[0]);
			if (rv == null) {
				logger.error("no version provided for dependency " + askedFor);
				ih.failure(cx, "no version provided for dependency " + askedFor);
				((UnitOfWork) cx).fatalError(new RuntimeException("no version provided for dependency " + askedFor));
				r.load("dependenciesReady", askedFor);
				return null;
			}
			// Each chained lookup gets a fresh handler name. AttachDependencyVersion carries the
			// resolved version along for its error messages.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByNameVersion.class.getName(), Arrays.asList(new String[] { askedFor, rv }), new AttachDependencyVersion(r, codepkgvers, ty, askedFor, rv, handlerNameProvider.newName()) });
			return null;
		}
	}

	/**
	 * Second stage of a dependency lookup. It turns the found CodePackageVersion into an entity
	 * reference and attaches it to the version being built. Only its success path decrements
	 * depcount.
	 */
	public class AttachDependencyVersion implements DataHandler, DessicatableHandler {
		private final Relation r;
		private final CodePackageVersion codepkgvers;
		private final Type ty;
		private final String askedFor;
		private final String refv;
		private final String handlerID;

		public AttachDependencyVersion(Relation r, CodePackageVersion codepkgvers, Type ty, String askedFor, String version, String handlerID) {
			this.r = r;
			this.codepkgvers = codepkgvers;
			this.ty = ty;
			this.askedFor = askedFor;
			refv = version;
			this.handlerID = handlerID;
		}

		public String _handlerID() {
			return handlerID;
		}

		public Dessication _dessication() {
			return null;
		}

		@Override
		public void success(EvalContext cx) {
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			logger.error("failure recovering dependency" + error);
			ih.failure(cx, error);
			((UnitOfWork) cx).fatalError(new RuntimeException((String) error));
			r.load("dependenciesReady", error);
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			logger.error("no such dependency: " + askedFor + " " + refv);
			ih.failure(CreateNewPackage.this.cx, "no such dependency " + askedFor + " " + refv);
			((UnitOfWork) CreateNewPackage.this.cx).fatalError(new RuntimeException("no such dependency " + askedFor + " " + refv));
			r.load("dependenciesReady", askedFor + " " + refv);
			return null;
		}

		public Object name() {
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			CodePackageVersion cpv = (CodePackageVersion) args[0];
			JVMEntityReference er = new JVMEntityReference(cx, cpv.getClass().getName(), cpv.id());
			// Locks the shared version so the check-then-create of a list cannot run twice and
			// drop an addition when callbacks overlap.
			synchronized (codepkgvers) {
				switch (ty) {
				case FLASCKLIB:
					// The flascklib is a single reference and is replaced. Modules and
					// dependencies are appended, with the list created on first use.
					codepkgvers.set("flascklib", er);
					break;
				case MODULE:
					if (codepkgvers.get("modules") == null) {
						codepkgvers.set("modules", new ArrayList<JVMEntityReference>());
					}
					((List<JVMEntityReference>) codepkgvers.get("modules")).add(er);
					break;
				case DEPENDENCY:
					if (codepkgvers.get("dependencies") == null) {
						codepkgvers.set("dependencies", new ArrayList<JVMEntityReference>());
					}
					((List<JVMEntityReference>) codepkgvers.get("dependencies")).add(er);
					break;
				}
			}
			// Only the attach that brings the count to zero loads the slot. For example, two
			// modules and one dependency give a count of 4, and the fourth successful attach loads
			// the version.
			if (depcount.decrementAndGet() == 0) {
				r.load("dependenciesReady", codepkgvers);
			}
			return null;
		}

	}

	/**
	 * Receives the result of the package lookup by name. A missing package requests createPackage.
	 * An existing one is kept and its version is looked up by name and version.
	 */
	public final class PackagesHandler implements DataHandler, DessicatableHandler {
		private final Relation r;
		private final String handlerID;

		public PackagesHandler(Relation r, String handlerID) {
			this.r = r;
			this.handlerID = handlerID;
		}

		public String _handlerID() {
			return handlerID;
		}

		public Dessication _dessication() {
			return null;
		}

		@Override
		public void success(EvalContext cx) {
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			ih.failure(cx, error);
			uow.fatalError(new RuntimeException((String) error));
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			try {
				r.logic("createPackage");
			} catch (GLSException ex) {
				uow.fatalError(ex);
			}
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			// Stores the found package in the outer field so that attachJsToCPV and reply can use
			// it even though createPackage never ran.
			codepkg = (CodePackage) args[0];
			ds.secondaryKey(CreateNewPackage.this.cx, new Object[] { appArena.toString(), PackageByNameVersion.class.getName(), Arrays.asList(new String[] { name, version }), versions(r) });
			return null;
		}

		public Object name() {
			return null;
		}
	}

	/**
	 * Receives the result of the name-and-version lookup. A missing version requests
	 * createVersion. An existing version has its source lists and references emptied, is saved,
	 * and is loaded into the codepkgvers slot for resolveDependencies. Being static, it does not
	 * set the outer codepkgvers or pkgverssk, so reply sends no version notification on this path.
	 */
	public final static class VersionsHandler implements DataHandler, DessicatableHandler {
		private final Relation r;
		private final String handlerID;

		public VersionsHandler(Relation r, String handlerID) {
			this.r = r;
			this.handlerID = handlerID;
		}

		public String _handlerID() {
			return handlerID;
		}

		public Dessication _dessication() {
			return null;
		}

		@Override
		public void success(EvalContext cx) {
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			((UnitOfWork) cx).fatalError(new RuntimeException((String) error));
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			try {
				r.logic("createVersion");
			} catch (GLSException ex) {
				((UnitOfWork) cx).fatalError(ex);
			}
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			CodePackageVersion cpv = (CodePackageVersion) args[0];
			cpv.set("sources", new ArrayList<ContentObject>());
			cpv.set("unitTests", new ArrayList<ContentObject>());
			cpv.set("assemblies", new ArrayList<ContentObject>());
			cpv.set("systemTests", new ArrayList<ContentObject>());
			cpv.set("dependencies", new ArrayList<JVMEntityReference>());
			cpv.set("modules", new ArrayList<JVMEntityReference>());
			r.update(cpv.id(), cpv);
			r.load("codepkgvers", cpv);
			return null;
		}

		public Object name() {
			return null;
		}
	}

	/**
	 * Pending successful attaches, set in resolveDependencies and decremented in
	 * AttachDependencyVersion.
	 */
	private final AtomicInteger depcount = new AtomicInteger();
	/**
	 * The package and version entities, their entity URIs and their secondary keys are filled as
	 * the steps run and stay null when a step is skipped. reply tests the keys for that reason.
	 */
	private CodePackage codepkg;
	private String pkguri;
	private String pkgsk;
	private String pkgversuri;
	private String pkgverssk;
	private CodePackageVersion codepkgvers;

	public CreateNewPackage(ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String name, String version, List<String> modules, List<String> dependencies, IdempotentHandler ih, HandlerNameProvider handlerNameProvider) {
		this.factory = factory;
		this.uow = uow;
		this.ds = ds;
		this.appArena = appArena;
		this.name = name;
		this.version = version;
		this.modules = modules;
		this.dependencies = dependencies;
		this.ih = ih;
		this.handlerNameProvider = handlerNameProvider;
		// The unit of work must also be an FLEvalContext, or construction fails with a
		// ClassCastException.
		this.cx = (FLEvalContext) uow;
	}

	public DataHandler packages(Relation r) {
		return new PackagesHandler(r, handlerNameProvider.newName());
	}

	/**
	 * Builds a new CodePackage from name and version and stores it under a fresh entity URI. It
	 * then indexes it by package name with a secondary key that points at that URI. A new package
	 * has no versions, so createVersion is requested next. Any GLSException marks the unit of work
	 * fatal instead of propagating.
	 */
	public void createPackage(Relation r) {
		logger.info("createPackage called in " + r);
		codepkg = (CodePackage) CodePackage.eval(cx, new Object[] { name, version });
		try {
			pkguri = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "entity").toString();
			r.create(pkguri, codepkg);

			pkgsk = ((ZiIdURI) appArena).makeScheme("seckey").append(PackageByName.class.getName()).append((String) codepkg.get("packageName")).toString();
			r.upsert(pkgsk, new JVMSecondaryKeyEntry(cx, pkguri));
			logger.info("desiring createVersion to be called in " + r);
			r.logic("createVersion");
		} catch (GLSException ex) {
			uow.fatalError(ex);
		}
	}

	public DataHandler versions(Relation r) {
		return new VersionsHandler(r, handlerNameProvider.newName());
	}

	public void createVersion(Relation r) throws GLSException {
		logger.info("createVersion called in " + r);
		// Loads the slot before the entity is written, so later steps waiting on codepkgvers can
		// proceed. A GLSException here propagates to the caller, unlike in createPackage.
		codepkgvers = (CodePackageVersion) CodePackageVersion.eval(cx, new Object[] { name, version, new ArrayList<JVMEntityReference>() });
		r.load("codepkgvers", codepkgvers);
		logger.info("loaded codepkgvers from " + codepkgvers + " in " + r);
		pkgversuri = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "entity").toString();
		r.create(pkgversuri, codepkgvers);

		// Key segments follow the same name-then-version order as the PackageByNameVersion lookups
		// issued elsewhere in this class.
		pkgverssk = ((ZiIdURI)appArena).makeScheme("seckey").append(PackageByNameVersion.class.getName()).append((String) codepkgvers.get("packageName")).append((String) codepkgvers.get("version"))
				.toString();
		r.upsert(pkgverssk, new JVMSecondaryKeyEntry(cx, pkgversuri));
	}

	/**
	 * depcount counts one for each lookup issued here, and each successful attach removes one. A null
	 * or empty module or dependency list adds nothing.
	 */
	public void resolveDependencies(Relation r, @Slot("codepkgvers") CodePackageVersion codepkgvers) throws GLSException {
		// The count is set before any lookup is issued, so a callback that completes at once
		// cannot reach zero early.
		depcount.set(1 + (modules == null ? 0 : modules.size()) + (dependencies == null ? 0 : dependencies.size())); // flascklib, modules and dependencies
		ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(new String[] { "flascklib" }), new FindDependencyVersion(r, codepkgvers, Type.FLASCKLIB, "flascklib", handlerNameProvider.newName()) });
		// dependenciesReady is loaded only by the lookup callbacks, on the last successful attach
		// or on any failure. waitForDependencies takes that slot as its sole input.
		r.background("dependenciesReady");
		r.logic("waitForDependencies");
		if (modules != null && !modules.isEmpty()) {
			for (String m : modules)
				ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(new String[] { m }), new FindDependencyVersion(r, codepkgvers, Type.MODULE, m, handlerNameProvider.newName()) });
		}
		if (dependencies != null && !dependencies.isEmpty()) {
			for (String d : dependencies)
				ds.secondaryKey(cx, new Object[] { appArena.toString(), PackageByName.class.getName(), Arrays.asList(new String[] { d }), new FindDependencyVersion(r, codepkgvers, Type.DEPENDENCY, d, handlerNameProvider.newName()) });
		}
	}

	/**
	 * ready holds the version when all attaches succeeded, or the error or requested name when a
	 * lookup failed.
	 */
	public void waitForDependencies(@Slot("dependenciesReady") Object ready) {
		// this is just to make sure it runs once dependencies are ready
	}

	/**
	 * Runs once the version and the three JavaScript lists are all in their slots. It copies the
	 * lists onto the version, then records this version as the package's latest and saves the
	 * package.
	 */
	public void attachJsToCPV(Relation r, @Slot("codepkgvers") CodePackageVersion cpv, @Slot("corejs") List<ContentObject> corejs, @Slot("livejs") List<ContentObject> livejs,
			@Slot("mockjs") List<ContentObject> mockjs) {
		cpv.set("corejs", corejs);
		cpv.set("livejs", livejs);
		cpv.set("mockjs", mockjs);
		// Setting latestVersion is what lets a later FindDependencyVersion resolve this package as
		// a dependency.
		codepkg.set("latestVersion", version);
		r.update(codepkg.id(), codepkg);
	}

	/**
	 * Success is reported before any notification is sent. A failing notification is only logged,
	 * so it cannot undo the reported success. Only keys written in this run notify: the package
	 * key when createPackage ran, and the version key when createVersion ran.
	 */
	public void reply(Relation r) {
		logger.info("entering CreateNewPackage.reply()");
		ih.success(cx);
		
		try {
			if (pkgsk != null)
				r.sendNotifications(pkgsk, new NotifyDataHandlerSubscriber(codepkg));
			if (pkgverssk != null)
				r.sendNotifications(pkgverssk, new NotifyDataHandlerSubscriber(codepkgvers));
		} catch (Throwable t) {
			logger.error("error sending notifications about " + pkguri, t);
		}
		logger.info("leaving CreateNewPackage.reply()");
	}
}
