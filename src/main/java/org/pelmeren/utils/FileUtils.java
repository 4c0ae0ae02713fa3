/*
 * Stream and file helpers. readFile decodes a whole file as UTF-8 through readAllStream, which
 * copies the stream into memory. findFilesUnderMatching walks a tree recursively, matching each
 * name against a glob turned into a regex. The last two helpers rewrite names as plain text.
 */
package org.pelmeren.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	public static byte[] readAllStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStreamWithoutClosingEither(is, baos);
		return baos.toByteArray();
	}

	public static String readFile(File f) throws IOException {
		try (FileInputStream fis = new FileInputStream(f)) {
			return new String(readAllStream(fis), StandardCharsets.UTF_8);
		}
	}

	public static void copyStreamWithoutClosingEither(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// A read into this nonempty buffer blocks until it has at least one byte or returns -1, so
		// the loop stops only at end of stream.
		while ((n = is.read(buf)) > 0)
			os.write(buf, 0, n);
	}

	/**
	 * The files and folders under dir whose names match the pattern ("*" and "?" are wild), as
	 * paths relative to dir.
	 */
	public static List<File> findFilesUnderMatching(File dir, String pattern) {
		List<File> ret = new ArrayList<>();
		// Only '.', '*' and '?' are translated, so other regex characters in the pattern keep
		// their regex meaning. For example "*.java" becomes ".*\.java" and must match the whole
		// file name.
		findUnder(ret, dir, null, pattern.replace(".", "\\.").replace("*", ".*").replace("?", "."));
		return ret;
	}

	private static void findUnder(List<File> ret, File dir, File rel, String regex) {
		File[] files = dir.listFiles();
		// listFiles gives null for a file or an unreadable folder, which ends this branch.
		if (files == null)
			return;
		for (File f : files) {
			// Each entry's path is built relative to the starting folder, never as an absolute
			// path.
			File r = rel == null ? new File(f.getName()) : new File(rel, f.getName());
			if (f.getName().matches(regex))
				ret.add(r);
			if (f.isDirectory())
				findUnder(ret, f, r, regex);
		}
	}

	public static String dropExtension(String name) {
		int idx = name.lastIndexOf('.');
		// A dot at or before the last slash, or no dot at all, means there is no extension. So
		// "a.b/c" is returned unchanged and "a/c.txt" gives "a/c".
		if (idx <= name.lastIndexOf('/'))
			return name;
		return name.substring(0, idx);
	}

	public static File convertDottedToPath(String dotted) {
		return new File(dotted.replace('.', '/'));
	}
}
