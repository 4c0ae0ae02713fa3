/*
 * Serves an OpenID discovery page whose link element names the configured auth URL as the
 * openid2.provider. The framework passes in the request method and named string parameters before
 * calling process. process answers 405 unless the method is GET or HEAD, and writes the page body
 * only for GET.
 */
package org.rallavan.openid.id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.NotImplementedException;

public class IDProvider implements RequestProcessor, RequestMethod, RequestPathParameters {
	private final Logger logger = LoggerFactory.getLogger("IDProvider");
	private String authurl;
	private boolean validMethod;
	private String userName;
	private boolean isGet;

	public IDProvider(@Param("authURL")String authUrl) {
		this.authurl = authUrl;
	}

	@Override
	public void requestMethod(String methodName) {
		isGet = "GET".equals(methodName);
		// HEAD counts as valid but leaves isGet false, so process logs the request yet writes no
		// body.
		this.validMethod = isGet || "HEAD".equals(methodName);
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the "user" parameter is kept, and it feeds just the log line; other names are
		// ignored.
		if (name.equals("user")) 
			userName = value;
	}

	@Override
	public void process(Responder r) throws Exception {
		if (!validMethod) {
			r.setStatus(405);
			return;
		}
		if (userName != null)
			logger.info("providing id url for " + userName + ": " + authurl);
		else
			logger.info("providing generic id url: " + authurl);
		if (isGet)
			r.write("<html><head><link rel='openid2.provider' href='" + authurl + "'></head></html>", null);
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
