/*
 * Declares content storage that hands back ContentObject handles: lookup by key, creation by name
 * or path within an FLEvalContext, uploads from a file or stream, and listing by prefix and
 * pattern.
 */
package org.rallavan.paas.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;

public interface ContentStorage {
	ContentObject get(String key);

	ContentObject newObject(FLEvalContext cx, String name, String contentType);

	ContentObject objectPath(FLEvalContext cx, String path, String contentType);

    ContentObject upload(String tid, File f, String filename);

	ContentObject upload(String tid, InputStream is, String filename, long length, boolean append) throws IOException;

	/**
	 * Unlike the other uploads, this one takes a key and content type and returns an
	 * UploadContent.
	 */
	UploadContent upload(String key, String contentType) throws IOException;

	List<ContentObject> matching(String prefix, String pattern);
}
