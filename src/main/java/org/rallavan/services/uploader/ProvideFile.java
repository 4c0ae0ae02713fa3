/*
 * handleCode returns a VersionHandler whose value method receives the looked-up version. It
 * searches the list held under the field named by kind, reads the first match whole into content,
 * and fails the unit of work if there is no match. Once the unit ends, reply hands content to the
 * FileProvider and then signals success, or error reports the failure. The content field is the
 * state passed from value to reply.
 */
package org.rallavan.services.uploader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.FileProvider;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;

/**
 * Relation handler for handing one file of a package version to a FileProvider: the file listed
 * in the version's field named by kind whose key is, or ends with, the file name. Its content is
 * handed over once the unit of work has committed.
 */
public class ProvideFile implements RelationHandler {
	private final UnitOfWork uow;
	private final FLEvalContext cx;
	private final String pkg;
	private final String version;
	private final String kind;
	private final String fileName;
	private final FileProvider fp;
	/**
	 * Written in value and read in reply; it stays null if no file was read.
	 */
	private String content;

	public ProvideFile(ContentStorage cs, ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String pkg, String version, String kind, String fileName, FileProvider fp) {
		this.uow = uow;
		this.cx = (FLEvalContext) uow;
		this.pkg = pkg;
		this.version = version;
		this.kind = kind;
		this.fileName = fileName;
		this.fp = fp;
	}

	public DataHandler handleCode(Relation r) {
		return new VersionHandler(uow, pkg, version) {
			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				CodePackageVersion cpv = (CodePackageVersion) args[0];
				@SuppressWarnings("unchecked")
				List<ContentObject> files = (List<ContentObject>) cpv.get(kind);
				if (files != null) {
					for (ContentObject co : files) {
						// The slash keeps partial names out: "app.js" matches
						// "packages/p/1/js/app.js" but not "js/myapp.js".
						if (co.key().equals(fileName) || co.key().endsWith("/" + fileName)) {
							try (InputStream is = co.asStream()) {
								// The file is read fully into memory and decoded as UTF-8.
								content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
							} catch (Throwable t) {
								// A read failure fails the unit, and the return below then skips
								// the "no file" error.
								uow.fatalError(t);
							}
							// Only the first matching entry is used.
							return null;
						}
					}
				}
				// Reached when the field is null or no key matches.
				uow.fatalError(new RuntimeException("There is no " + kind + " file " + fileName + " in " + pkg + ":" + version));
				return null;
			}
		};
	}

	public void reply(Relation r) {
		// The file text is passed as the only element of the argument array.
		fp.file(cx, new Object[] { content });
		fp.success(cx);
	}

	public void error(TxError error) {
		fp.failure(cx, error == null ? "unknown error" : error.toString());
	}
}
