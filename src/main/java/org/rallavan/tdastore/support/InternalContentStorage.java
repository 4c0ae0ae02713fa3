/*
 * Keeps uploaded content in memory, mapping each key to a MemoryContentObject that holds the
 * bytes. Stream uploads read everything at once and store it. Writer-style uploads buffer writes
 * and store the bytes only when the stream is closed, through the same stream upload. Lookup,
 * naming, file upload and matching operations other than these throw NotImplementedException.
 */
package org.rallavan.tdastore.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.rallavan.ContentObject;
import org.torsarix.jvm.rallavan.MemoryContentObject;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.UploadContent;
import org.pelmeren.exceptions.NotImplementedException;

public class InternalContentStorage implements ContentStorage {
	/**
	 * Keys are unique: uploading to an existing key replaces its object. A null key throws
	 * NullPointerException from the TreeMap.
	 */
	private final Map<String, ContentObject> store = new TreeMap<>();
	
	public InternalContentStorage() {
	}

	@Override
	public ContentObject get(String key) {
		// Returns null for a key that has not been uploaded.
		return store.get(key);
	}

	@Override
	public ContentObject newObject(FLEvalContext cx, String name, String contentType) {
		throw new NotImplementedException();
	}

	@Override
	public ContentObject objectPath(FLEvalContext cx, String path, String contentType) {
		throw new NotImplementedException();
	}

	@Override
	public ContentObject upload(String name, File src, String contentType) {
		throw new NotImplementedException();
	}

	@Override
	public ContentObject upload(String key, InputStream is, String contentType, long length, boolean closeInput) throws IOException {
		// Reads the whole stream into memory; contentType and length are not used.
		MemoryContentObject ret = new MemoryContentObject(key, is.readAllBytes());
		if (closeInput)
			is.close();
		store.put(key, ret);
		return ret;
	}

	@Override
	public UploadContent upload(String key, String contentType) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				// Each close re-uploads the buffered bytes, replacing the stored entry.
				upload(key, new ByteArrayInputStream(toByteArray()), contentType, size(), true);
			}
		};
		return new UploadContent() {
			@Override
			public OutputStream writeTo() {
				return bytes;
			}

			@Override
			public ContentObject co() {
				// Looked up when called, so this returns null until the writer is first closed.
				return get(key);
			}
		};
	}

	@Override
	public List<ContentObject> matching(String prefix, String pattern) {
		throw new NotImplementedException();
	}
}
