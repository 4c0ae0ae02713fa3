/*
 * Keeps class bytes from uploaded jars by class name. The parent loader, which is the one that
 * loaded this class, is asked first, and findClass defines a class from the kept bytes only when
 * the parent misses.
 */
package org.rallavan.coreimpl;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.torsarix.jvm.rallavan.ContentObject;

/**
 * Loads the classes of the packages' jars as they are uploaded, after looking in its parent.
 */
public class RallavanClassLoader extends ClassLoader {
	private final Map<String, byte[]> classes = new TreeMap<>();

	public RallavanClassLoader() {
		super(RallavanClassLoader.class.getClassLoader());
	}

	public void addPackage(ContentObject jar) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(jar.asStream())) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String name = ze.getName();
				if (name.endsWith(".class")) {
					synchronized (classes) {
						// Cuts the six characters of ".class" and turns slashes into dots, so
						// "a/b/C.class" becomes "a.b.C". A later jar with the same name replaces
						// the earlier bytes.
						classes.put(name.substring(0, name.length() - 6).replace('/', '.'), zis.readAllBytes());
					}
				}
			}
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes;
		synchronized (classes) {
			bytes = classes.get(name);
		}
		if (bytes == null)
			throw new ClassNotFoundException(name);
		return defineClass(name, bytes, 0, bytes.length);
	}
}
