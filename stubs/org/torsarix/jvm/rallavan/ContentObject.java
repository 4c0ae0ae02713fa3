// Stand-in for the FL runtime's content object: a named piece of stored content.
package org.torsarix.jvm.rallavan;

import java.io.IOException;
import java.io.InputStream;

public interface ContentObject {
	String key();
	long length();
	InputStream asStream() throws IOException;
}
