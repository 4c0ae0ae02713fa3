package org.rallavan;

import org.torsarix.jvm.FLEvalContext;

/**
 * The uploader service: packages, their JavaScript libraries, web zips and files, and deploy.
 */
public interface Uploader {
	Object name();
	Object newPackage(FLEvalContext cx, Object[] args);
	Object provideTorsarixLib(FLEvalContext cx, Object[] args);
	Object provideModuleLib(FLEvalContext cx, Object[] args);
	Object webzips(FLEvalContext cx, Object[] args);
	Object provideFile(FLEvalContext cx, Object[] args);
	Object deploy(FLEvalContext cx, Object[] args);
}
