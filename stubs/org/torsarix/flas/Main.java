// Stand-in for the FL compiler, a whole host program that cannot be had here. uploader reads the
// version's sources; a source it cannot read is an error and nothing is handed over. Otherwise it
// hands over one JavaScript file and one flim (each naming every source and its line count), one
// empty class of the package, and an application assembly of the package's and its libraries'
// JavaScript.
package org.torsarix.flas;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.pelmeren.bytecode.ByteCodeEnvironment;
import org.torsarix.flas.compiler.jsgen.packaging.JSUploader;
import org.torsarix.flas.errors.ErrorResult;
import org.torsarix.jvm.rallavan.ContentObject;
import org.torsarix.jvm.rallavan.MemoryContentObject;
import org.torsarix.jvm.rallavan.PackageSources;

public class Main {
	public static void uploader(ErrorResult errors, Configuration config, PackageSources pkg, JSUploader uploader) throws Exception {
		String name = pkg.getPackageName();
		StringBuilder js = new StringBuilder("var " + name.replace('.', '_') + " = {};\n");
		StringBuilder flim = new StringBuilder("package " + name + "\n");
		for (ContentObject src : pkg.sources()) {
			try (InputStream is = src.asStream()) {
				String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				long lines = text.lines().count();
				js.append("// " + src.key() + ": " + lines + " lines\n");
				flim.append("source " + src.key() + " " + lines + "\n");
			} catch (Exception ex) {
				errors.message(src.key() + ": cannot read source: " + ex.getMessage());
			}
		}
		if (errors.hasErrors())
			return;
		ContentObject up = uploader.uploadJs(new MemoryContentObject(name + ".js", js.toString().getBytes(StandardCharsets.UTF_8)));
		uploader.uploadFlim(new MemoryContentObject(name + ".flim", flim.toString().getBytes(StandardCharsets.UTF_8)));
		ByteCodeEnvironment bce = new ByteCodeEnvironment();
		bce.newClass(name + ".PACKAGEFUNCTIONS");
		uploader.uploadJar(bce, name);

		uploader.visitAssembly(name, name);
		List<PackageSources> libs = new ArrayList<>();
		if (config.flascklibCPV != null)
			libs.add(config.flascklibCPV);
		libs.addAll(config.dependencies);
		libs.addAll(config.moduleCOs);
		for (PackageSources lib : libs) {
			List<String> keys = new ArrayList<>();
			for (ContentObject co : lib.corejs())
				keys.add(co.key());
			uploader.visitPackage(lib.getPackageName(), keys);
		}
		uploader.visitPackage(name, up == null ? new ArrayList<>() : List.of(up.key()));
		uploader.leaveAssembly();
		uploader.traversalDone();
	}
}
