package org.rallavan.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.torsarix.jvm.rallavan.ContentObject;

public interface ContentStorage {
    /**
     * Declares no checked exception, unlike the stream overload below.
     */
    ContentObject upload(String tid, File f, String filename);

	/**
	 * The only upload that can throw IOException, so callers of this overload must handle it.
	 */
	ContentObject upload(String tid, InputStream is, String filename, long length, boolean append) throws IOException;
}
