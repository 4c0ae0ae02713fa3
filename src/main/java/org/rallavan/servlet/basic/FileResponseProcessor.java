/*
 * Serves a file from disk. Path parameters build the file under a base directory, and process
 * checks that it stays inside that base. It then sets an optional content type and starts
 * streaming. Bytes go out in reads of up to 1000 bytes. When the responder pushes back, streaming
 * stops and resumes on responseReady, and the file is closed once it has been fully sent.
 */
package org.rallavan.servlet.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.rallavan.server.ResponseReadyContinuation;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.pelmeren.exceptions.NotImplementedException;

public class FileResponseProcessor implements RequestProcessor, RequestPathParameters, ResponseReadyContinuation {
	private FileInputStream reader;
	private final byte[] buf = new byte[1000];
	private Responder responder;
	private File file;
	private final File base;
	private final String contentType;

	public FileResponseProcessor(@Param("under") File under, @Param("type") String contentType) {
		this.file = under;
		// With no base, the empty path canonicalises to the working directory, so files are
		// confined there.
		this.base = under == null ? new File("") : under;
		this.contentType = contentType;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (source == ParameterSource.PATH) {
			if (file == null || file.getPath().isEmpty())
				file = new File(value);
			else
				file = new File(file, value);
		}
	}

	@Override
	public void process(Responder r) throws IOException {
		this.responder = r;
		// Canonical paths resolve .. and links, so a value like ../x that leaves the base is
		// reported as not found.
		if (!isWithin(base, file))
			throw new FileNotFoundException(file.getPath());
		reader = new FileInputStream(file);
		if (contentType != null)
			responder.setHeader("Content-Type", contentType);
		this.responseReady();
	}

	@Override
	public void streamError(Throwable err) {
		try {
			reader.close();
		} catch (IOException ex) {
		}
		responder.handleError(err);
	}

	@Override
	public boolean responseReady() throws IOException {
		boolean bp = true;
		try {
			int rc;
			while (bp && (rc = reader.read(buf)) >= 0) {
				bp = responder.write(buf, 0, rc, this);
			}
		} catch (NotReadyException ex) {
			throw new IOException(ex);
		}
		if (bp)
			reader.close();
		return bp;
	}

	private static boolean isWithin(File dir, File f) throws IOException {
		String b = dir.getCanonicalPath();
		String p = f.getCanonicalPath();
		// The separator suffix keeps a base of /srv/app from matching /srv/apple.
		return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}

	@Override
	public void hasSegment(String segment) {
		throw new NotImplementedException();
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException();
	}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException();
	}
}
