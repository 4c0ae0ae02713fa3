// Stand-in for the FL compiler's output sink: what the compiler (a stand-in too) hands over, in
// order: JavaScript, flims, the class bytes, then the application assembly, then traversalDone.
package org.torsarix.flas.compiler.jsgen.packaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.pelmeren.bytecode.ByteCodeEnvironment;
import org.torsarix.jvm.rallavan.ContentObject;

public interface JSUploader {
	ContentObject uploadJs(ContentObject co) throws IOException;
	void uploadFlim(ContentObject co) throws IOException;
	ContentObject uploadResource(String type, String name, InputStream is, long length, boolean close, String ctype) throws IOException;
	void uploadJar(ByteCodeEnvironment bce, String pkgName);
	void visitAssembly(String name, String title);
	void visitPackage(String name, List<String> javascript);
	void leaveAssembly();
	void traversalDone() throws Exception;
}
