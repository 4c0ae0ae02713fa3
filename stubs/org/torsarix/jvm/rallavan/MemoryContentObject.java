// Stand-in for the FL runtime's in-memory content object: its key and its bytes (kept in Base64
// in the field "content", so that it travels through the broker as FL data does).
package org.torsarix.jvm.rallavan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;

public class MemoryContentObject extends JVMFieldsContainerWrapper implements ContentObject {
	public MemoryContentObject(FLEvalContext cx) {
		super(cx, "org.torsarix.jvm.rallavan.MemoryContentObject");
	}

	public MemoryContentObject(String key, byte[] bytes) {
		this(null);
		set("key", key);
		set("content", Base64.getEncoder().encodeToString(bytes));
	}

	public Object _field_key(FLEvalContext cx, Object[] args) {
		return get("key");
	}

	public Object _field_content(FLEvalContext cx, Object[] args) {
		return get("content");
	}

	@Override
	public String key() {
		return (String) get("key");
	}

	@Override
	public long length() {
		return Base64.getDecoder().decode((String) get("content")).length;
	}

	@Override
	public InputStream asStream() {
		return new ByteArrayInputStream(Base64.getDecoder().decode((String) get("content")));
	}
}
