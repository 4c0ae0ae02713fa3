/*
 * Runs as a relation handler. doWork returns a VersionHandler, and the unit of work calls its
 * value method with the package version it looked up. Each given content object is split, the
 * split output is read back as a zip, and each entry is uploaded. Each upload result is appended
 * to the version's webzips list. The version is written back through the relation only if the
 * splitter reported no errors; otherwise the unit is failed. After that, reply or error passes the
 * outcome to the idempotent handler.
 */
package org.rallavan.services.uploader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.splitter.Splitter;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Relation handler for attaching web zips to a package version. Each zip is split into cards,
 * items and the other files; each part goes to content storage under the version and is listed
 * in its webzips.
 */
public class AttachWebZip implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ContentStorage cs;
	private final UnitOfWork uow;
	private final FLEvalContext cx;
	private final String pkg;
	private final String version;
	private final List<ContentObject> cos;
	private final IdempotentHandler ih;

	public AttachWebZip(ContentStorage cs, ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String pkg, String version, List<ContentObject> cos, IdempotentHandler ih) {
		this.cs = cs;
		this.uow = uow;
		// The unit of work must also be an FLEvalContext, or construction throws
		// ClassCastException; reply and error hand this same object to the idempotent handler.
		this.cx = (FLEvalContext) uow;
		this.pkg = pkg;
		this.version = version;
		this.cos = cos;
		this.ih = ih;
	}

	public DataHandler doWork(Relation r) {
		return new VersionHandler(uow, pkg, version) {
			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				try {
					CodePackageVersion cpv = (CodePackageVersion) args[0];
					List<String> errors = new ArrayList<>();
					// Splitter problems are collected as "file: message" strings rather than
					// thrown, so every zip is still split and uploaded before the errors are
					// checked.
					Splitter splitter = new Splitter(e -> errors.add(e.file + ": " + e.message));
					@SuppressWarnings("unchecked")
					List<ContentObject> webs = (List<ContentObject>) cpv.get("webzips");
					for (ContentObject co : cos) {
						// The whole split output is buffered in memory and then reread as a zip.
						ByteArrayOutputStream parts = new ByteArrayOutputStream();
						splitter.split(parts, co.asStream());
						ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(parts.toByteArray()));
						ZipEntry ze;
						while ((ze = zis.getNextEntry()) != null) {
							String name = ze.getName();
							// Passing zis uploads only the current entry's bytes; getSize is -1
							// when the zip does not record it. For example, pkg "p", version "2",
							// entry "cards/a.html" gives "packages/p/2/web/cards/a.html".
							webs.add(cs.upload("packages/" + pkg + "/" + version + "/web/" + name, zis, URLConnection.guessContentTypeFromName(name), ze.getSize(), false));
						}
					}
					// Any splitter error fails the unit with every message joined by newlines, and
					// the version is not updated.
					if (!errors.isEmpty())
						uow.fatalError(new RuntimeException(String.join("\n", errors)));
					else
						r.update(cpv.id(), cpv);
				} catch (Throwable t) {
					logger.error("could not attach web zips to " + pkg + ":" + version, t);
					// Any throwable, including a bad cast or a failed upload, fails the unit
					// instead of escaping the callback.
					uow.fatalError(t);
				}
				return null;
			}
		};
	}

	public void reply(Relation r) {
		ih.success(cx);
	}

	public void error(TxError error) {
		// A null TxError is reported as "unknown error".
		ih.failure(cx, error == null ? "unknown error" : error.toString());
	}
}
