package org.rallavan.paas.interfaces;

import java.io.IOException;
import java.io.OutputStream;

import org.torsarix.jvm.rallavan.ContentObject;

/**
 * Content that is written rather than copied from a stream: once the stream from writeTo is
 * closed, co is the stored object.
 */
public interface UploadContent {
	OutputStream writeTo() throws IOException;

	ContentObject co();
}
