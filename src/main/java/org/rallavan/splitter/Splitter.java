/*
 * Turns a directory tree or an input zip into an output zip, copying non-HTML files unchanged and
 * handing each .html file to JsoupSplitter. One metadata object is shared across all files, so
 * duplicate card names are caught across the whole input. Splitting problems go to the
 * constructor's handler; I/O failures are thrown.
 */
package org.rallavan.splitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pelmeren.utils.FileUtils;

public class Splitter {
	/**
	 * text holds the offending markup and may be null or empty.
	 */
	public static class SplitterError {
		public final String file;
		public final String message;
		public final String text;

		public SplitterError(String file, String message, String text) {
			this.file = file;
			this.message = message;
			this.text = text;
		}
	}
	private final Consumer<SplitterError> errorHandler;
	
	public Splitter(Consumer<SplitterError> errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	public SplitMetaData split(File web) throws IOException {
		File tmp = File.createTempFile("webdata", ".zip");
		ConcreteMetaData smd = new ConcreteMetaData();
		try (FileOutputStream fos = new FileOutputStream(tmp); ZipOutputStream zos = new ZipOutputStream(fos)) {
			for (File f : FileUtils.findFilesUnderMatching(web, "*")) {
				// Found paths are treated as relative to web.
				File af = new File(web, f.getPath());
				if (af.isDirectory())
					continue;
				try (FileInputStream fis = new FileInputStream(af)) {
					splitFile(smd, zos, fis, f.getPath());
				}
			}
		}
		// Runs after the try block has closed the zip, so the temporary file is complete.
		smd.stream(tmp);
		return smd;
	}

	public SplitMetaData split(OutputStream dest, InputStream src) throws IOException {
		SplitMetaData smd = new ConcreteMetaData();
		ZipOutputStream zos = new ZipOutputStream(dest);
		ZipInputStream zis = new ZipInputStream(src);
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
			splitFile(smd, zos, zis, ze.getName());
		}
		// Finishes the zip and also closes dest; src is left open.
		zos.close();
		return smd;
	}
	
	/**
	 * An HTML file's own page is not copied; only the entries that JsoupSplitter saves are
	 * written.
	 */
	private void splitFile(SplitMetaData smd, ZipOutputStream zos, InputStream zis, String name)
			throws IOException {
		if (name.endsWith(".html"))
			processHTML(name, smd, zos, zis);
		else {
			zos.putNextEntry(new ZipEntry(name));
			FileUtils.copyStreamWithoutClosingEither(zis, zos);
		}
	
		// Closes whichever entry is still open, the copied one or the last one JsoupSplitter
		// saved.
		zos.closeEntry();
	}

	private void processHTML(String fileName, SplitMetaData smd, ZipOutputStream zos, InputStream zis) throws IOException {
		// Copying into a temporary file reads the page without closing the input, which must stay
		// open for later zip entries.
		File tmp = File.createTempFile("splitme", ".html");
		try {
			try (FileOutputStream fos = new FileOutputStream(tmp)) {
				FileUtils.copyStreamWithoutClosingEither(zis, fos);
			}
			Document doc = Jsoup.parse(FileUtils.readFile(tmp));
			Element body = doc.body();
			
			JsoupSplitter splitter = new JsoupSplitter(errorHandler, smd, zos);
			splitter.split(fileName, body);
		} finally {
			// Removed even when parsing or splitting fails.
			tmp.delete();
		}
	}



}
