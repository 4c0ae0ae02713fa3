/*
 * Ends the desktop login hand-off begun by Desktop: a GET clears the desktopUri cookie and renders
 * desktopDone.fm with an empty model, while any other method gets 405. Security's before and after
 * wrap the handling, with exceptions passed to handleException.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.util.HashMap;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.utils.IRandom;

public class DesktopDone extends Security {
	public DesktopDone(@Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager, @Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (!isGet())
				send405(resp);
			else {
				// The cookie is cleared before rendering, so the same response that shows
				// desktopDone.fm also removes it.
				resp.clearCookie("desktopUri");
				HashMap<String, Object> model = new HashMap<>();
				te.sendResource(resp, "desktopDone.fm", model);
			}
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}
}
