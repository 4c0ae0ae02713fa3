/*
 * Receives the compiler's output and stores it for one package version. JavaScript, FLIM files,
 * resources and jars are each uploaded to content storage under
 * "packages/<name>/<version>/<kind>/". JavaScript and FLIM uploads are also added to lists on the
 * version record. When the assembly is saved, the package and version records and the assembly
 * itself are written through a Relation built in the constructor, which is then made ready.
 */
package org.rallavan.services.uploader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.torsarix.flas.compiler.jsgen.packaging.JSUploader;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.assembly.ApplicationAssembly;
import org.torsarix.jvm.rallavan.ContentObject;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.UploadContent;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.pelmeren.bytecode.ByteCodeCreator;
import org.pelmeren.bytecode.ByteCodeEnvironment;
import org.pelmeren.utils.FileUtils;

public class StoreAssembly extends BuildApplicationAssembly implements RelationHandler, JSUploader {
	private final ZiIdFactory factory;
	private final GLUnitOfWork uow;
	private final Relation r;
	private final ContentStorage cs;
	private final String version;
	private final CodePackage codepkg;
	private final CodePackageVersion codepkgvers;
	private final RallavanClassLoader classLoader;
	/**
	 * When true, traversalDone blocks the unit of work.
	 */
	private boolean wantBlock;

	public StoreAssembly(FLEvalContext cx, TDAStorage storage, TxManager txmgr, ZiIdFactory factory,
			               ContentStorage cs, RallavanClassLoader classLoader, String version, CodePackage codepkg, CodePackageVersion codepkgvers) {
		super(cx);
		this.factory = factory;
		this.cs = cs;
		this.classLoader = classLoader;
		this.version = version;
		this.codepkg = codepkg;
		this.codepkgvers = codepkgvers;
		this.uow = (GLUnitOfWork) cx;
		// The Relation uses this object as its handler; save writes through it.
		this.r = uow.relation(this);
		this.wantBlock = false;
	}
	
	@Override
	protected ContentObject get(String key) {
		return cs.get(key);
	}

	@Override
	public ContentObject uploadJs(ContentObject co) throws IOException {
		// Do not upload files whose key contains "._"
		if (co.key().contains("._")) {
			return null;
		}

		// The key, minus its extension, names the directory and, whole, the file, so "x.js" at
		// version "1.0" lands under ".../1.0/js/x.js".
		ContentObject up = cs.upload("packages/" + FileUtils.dropExtension(co.key()) + "/"+version+"/js/" + co.key(), co.asStream(), "text/javascript; encoding=utf-8", co.length(), true);
		@SuppressWarnings("unchecked")
		List<ContentObject> corejs = (List<ContentObject>) codepkgvers._field_corejs(uow, null);
		// An absent list is created and set on the record; an existing one is changed in place.
		if (corejs == null) {
			corejs = new ArrayList<>();
			codepkgvers.set("corejs", corejs);
		}
		// The contains check keeps a re-uploaded object from being listed twice.
		if (!corejs.contains(up))
			corejs.add(up);
		return up;
	}
	
	public void uploadFlim(ContentObject co) throws IOException {
		ContentObject up = cs.upload("packages/" + FileUtils.dropExtension(co.key()) + "/"+version+"/flim/" + co.key(), co.asStream(), "text/flim", co.length(), true);
		@SuppressWarnings("unchecked")
		List<ContentObject> flims = (List<ContentObject>) codepkgvers._field_flim(uow, null);
		if (flims == null) {
			flims = new ArrayList<>();
			codepkgvers.set("flim", flims);
		}
		if (!flims.contains(up))
			flims.add(up);
	}
	
	@Override
	public ContentObject uploadResource(String type, String name, InputStream is, long length, boolean close, String ctype) throws IOException {
		// A null type drops that path segment, giving "packages/<aname>/<version>/<name>".
		return cs.upload("packages/" + aname + "/"+version+ "/"+ (type == null?"":type+"/") + name, is, ctype, length, close);
	}

	/**
	 * Only classes starting with the prefix and not containing "_st_" or "_ut_" go into the jar.
	 * For "root.package" the prefix is org.torsarix.jvm.builtin.
	 */
	public void uploadJar(ByteCodeEnvironment bce, String pkgName) {
		String pfx = pkgName;
		if (pkgName.equals("root.package"))
			pfx = "org.torsarix.jvm.builtin";
		try {
			ZipOutputStream zos = null;
			UploadContent upload = null;
			for (ByteCodeCreator c : bce.all()) {
				String clname = c.getCreatedName();
				logger.info("upload " + pkgName + " with bce has class " + clname);
				if (clname.startsWith(pfx) && !clname.contains("_st_") && !clname.contains("_ut_")) {
					// The jar is opened at the first matching class, so a package with no matching
					// classes uploads no jar and adds nothing to the class loader.
					if (zos == null) {
						upload = cs.upload("packages/" + pkgName + "/"+version+"/jar/" + pkgName + ".jar", "application/jar");
						zos = new ZipOutputStream(upload.writeTo());
					}
					logger.info("uploading " + clname + " to " + pkgName);
					zos.putNextEntry(new ZipEntry(FileUtils.convertDottedToPath(clname).getPath() + ".class"));
					zos.write(c.generate());
				}
			}
			// Closing finishes the zip before the uploaded object is handed to the class loader.
			if (zos != null) {
				zos.close();
				classLoader.addPackage(upload.co());
			}
		} catch (IOException ex) {
			logger.error("could not upload jar for " + pkgName, ex);
			uow.fatalError(ex);
		}
	}
	
	@Override
	protected void save(ApplicationAssembly assembly) {
		// The version record's "version" value becomes the package's latest version before either
		// record is updated.
		codepkg.set("latestVersion", codepkgvers.get("version"));
		r.update(codepkg.id(), codepkg);
		codepkgvers.set("deployed", true);
		r.update(codepkgvers.id(), codepkgvers);
		// The assembly id is built from the unit of work's host and aname, so saving again upserts
		// the same record.
		String id = factory.simple("assembler", uow.trait(UOWHost.class).host, "assembly", aname).toString();
		logger.info("storing assembly as " + id);
		r.upsert(id, assembly);
		r.makeReady();
	}

	@Override
	public void traversalDone() throws Exception {
		if (wantBlock)
			uow.block();
	}
}
