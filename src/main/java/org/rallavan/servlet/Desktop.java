/*
 * Starts the desktop login hand-off: a GET carrying a callback parameter stores that callback in a
 * site-wide desktopUri cookie and renders desktopWrapper.fm pointing at the login page in desktop
 * mode. Non-GET requests get 405 and a missing callback gets 400; Security's before and after wrap
 * the handling, and any exception goes to handleException.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.utils.IRandom;

/**
 *HTTP param keys
 *callback -> string
 */
public class Desktop extends Security {
	private String desktopUri;
	private String rallavanUri;

	public Desktop(@Param("rallavanUri") String rallavanUri, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager, @Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
		this.rallavanUri = rallavanUri;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("callback"))
			this.desktopUri = value;
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (!isGet())
				send405(resp);
			else if (desktopUri == null)
				send400(resp);
			else {
				// URL-encoding keeps characters such as ; and = in the callback from breaking the
				// cookie value; DesktopDone later clears this cookie.
				resp.setCookie("desktopUri", URLEncoder.encode(desktopUri, Charset.forName("UTF-8"))).setPath("/");
				HashMap<String, Object> model = new HashMap<>();
				model.put("uri", rallavanUri + "/login?forDesktop");
				te.sendResource(resp, "desktopWrapper.fm", model);
			}
			// after sits inside the try, so it runs only when no exception was thrown.
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}
}
