// Stand-in for the FL runtime's in-memory content object: the key and the bytes.
package org.torsarix.jvm.rallavan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MemoryContentObject implements ContentObject {
	private final String key;
	private final byte[] bytes;

	public MemoryContentObject(String key, byte[] bytes) {
		this.key = key;
		this.bytes = bytes;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public long length() {
		return bytes.length;
	}

	@Override
	public InputStream asStream() {
		return new ByteArrayInputStream(bytes);
	}
}
