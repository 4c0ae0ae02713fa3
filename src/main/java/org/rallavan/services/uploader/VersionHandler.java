package org.rallavan.services.uploader;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.DataHandler;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.tdastore.gls.UnitOfWork;

/**
 * Told the package version a lookup found (value); a version that is missing, or a lookup that
 * fails, fails the unit of work.
 */
public abstract class VersionHandler extends FailUOWHandler implements DataHandler {
	private final String pkg;
	private final String version;

	public VersionHandler(UnitOfWork uow, String pkg, String version) {
		super(uow);
		this.pkg = pkg;
		this.version = version;
	}

	@Override
	public Object missing(FLEvalContext cx, Object[] args) {
		failure(cx, "There is no package " + pkg + ":" + version);
		return null;
	}

	@Override
	public Object name() {
		return null;
	}
}
