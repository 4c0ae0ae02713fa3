/*
 * Finishes a GET login by reading the session's token secret and state from the security store and
 * choosing where the browser goes next. process queues
 * createSessionWithUserRecordOrIndicateNotRegistered, which asks the store to fill the secret and
 * state slots; handleTokenState acts once both are present. A session still registering is sent to
 * register. One with a desktopUri cookie is handed its token and secret on that URI. Any other
 * session gets them as headers and a rendered page.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.utils.IRandom;

public class LoginCompleteAction extends Security {
	private final String registerUrl;
	private String desktopUri;
	private String rallavanUri;

	public LoginCompleteAction(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random,
			@Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr,
			@Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
			@Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te,
			@Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		this.rallavanUri = rallavanUrl;
		this.registerUrl = rallavanUrl + "/register";
	}
	
	@Override
	public String[] cookiesWanted() {
		return new String[] { "userid", "desktopUri" };
	}

	@Override
	public void cookie(String name, String value) {
		if (name.equals("desktopUri")) {
			this.desktopUri = value;
			logger.info("cookie 'desktopUri' found for LoginComplete with value " + desktopUri);
		} else
			super.cookie(name, value);
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet()) {
				r.logic("createSessionWithUserRecordOrIndicateNotRegistered");
			} else {
				// Non-GET methods answer 405 through the send405 step, inside the unit of work.
				r.logic("send405");
			}
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void createSessionWithUserRecordOrIndicateNotRegistered(Responder resp) throws GLSException {
		securityStore.getTokenSecret(r, "secret", userid);
		securityStore.getTokenState(r, "state", userid);
		r.logic("handleTokenState");
	}

	public void handleTokenState(Responder resp, @Slot("secret") String secret, @Slot("state") CredState state) throws IOException, TemplateException {
		logger.info("cred for the session is in state " + state);
		// A missing secret or state means there is no usable credential for this session, so a 401
		// with the login links is sent.
		if (secret == null || state == null) {
			notAuthorized(resp, rallavanUri);
		} else if (state == CredState.REGISTERING) {
			logger.info("Forwarding on to REGISTER");
			redirectTo(registerUrl);
		} else if (desktopUri != null) {
			// The cookie holds the desktop URI URL-encoded; the decoded value D becomes
			// D?token=<userid>&secret=<secret>.
			String toDesktop = URLDecoder.decode(desktopUri, Charset.forName("UTF-8")) + "?token=" + userid + "&secret=" + secret;
			logger.info("Redirecting to the desktop URI to provide the token");
			redirectTo(toDesktop);
		} else {
			logger.info("Sending back the cookie as the Rallavan Token header");
			// The same token and secret go into response headers and into the loginCompleted.fm
			// model.
			resp.setHeader("X-Rallavan-Token", userid);
			resp.setHeader("X-Rallavan-Secret", secret);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("userid", userid);
			model.put("secret", secret);
			te.sendResource(resp, "loginCompleted.fm", model);
		}
	}
}
