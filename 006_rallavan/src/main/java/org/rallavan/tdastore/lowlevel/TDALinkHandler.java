package org.rallavan.tdastore.lowlevel;

public interface TDALinkHandler {
	void success();
	void error(Throwable ex);
}
