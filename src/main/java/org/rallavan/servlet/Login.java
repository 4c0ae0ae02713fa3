/*
 * Starts a login: GET shows the login options page, and POST sends the browser to an OpenID
 * provider or an OAuth identity provider. Parameters arrive through stringValue. process then
 * opens the unit of work through Security.before, loads the session's stored token into the token
 * slot from the userid cookie, and queues ensureWeAreNotLoggedIn. That step sends sessions that
 * are already logged in to loginComplete. Otherwise it makes sure a session id exists before
 * queuing generateLoginOptions or initiateLogin. An openid parameter takes precedence over an
 * oauth or oidc one.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;
import freemarker.template.utility.StringUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.yadis.YadisException;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.MessageException;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.server.tda.writers.ContinuationWriter;
import org.rallavan.servlet.oauth.IdentityProvider;
import org.rallavan.servlet.oauth.OAuthFlow;
import org.rallavan.servlet.oauth.OAuthProviders;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.GoingToBlock;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.InvalidUsageException;
import org.pelmeren.utils.IRandom;

public class Login extends Security {
	private final String returnToUrl;
	private String openid;
	private String oauth;
	private OAuthFlow flow;
	private OAuthProviders providers;
	private final String loginCompleteUrl;
	private boolean isForDesktop;

	public Login(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random,
			@Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager,
			@Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
			@Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te,
			@Param("idfactory") ZiIdFactory factory, @Param("oauthflow") OAuthFlow flow,
			@Param("oauthproviders") OAuthProviders providers) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
		this.flow = flow;
		this.providers = providers;
		this.returnToUrl = rallavanUrl + "/openid_callback";
		this.loginCompleteUrl = rallavanUrl + "/loginComplete";
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("openid")) {
			// Blank values are ignored, so an empty openid field leaves openid null and lets an
			// oauth choice decide the login.
			if (value != null && value.trim().length() > 0)
				openid = value;
		} else if (name.equals("oidc") || name.equals("oauth")) {
			if (value != null && value.trim().length() > 0)
				oauth = value;
		} else if (name.equals("forDesktop")) {
			// Any forDesktop parameter, even an empty one, sets the flag; its value is not looked
			// at.
			isForDesktop = true;
		}
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (!isGet() && !isPost()) {
				send405(resp);
			} else {
				// A plain GET drops any desktopUri cookie, so LoginCompleteAction will not send
				// this browser to a desktop URI; POSTs and desktop GETs keep it.
				if (isGet() && !isForDesktop) {
					resp.clearCookie("desktopUri");
				}
				// Without a cookie, or with a cookie lacking a dot, token is loaded as null, so
				// ensureWeAreNotLoggedIn treats the session as not logged in.
				if (userid == null) {
					r.load("token", null);
				} else {
					ZiId tokid = parseToken(userid);
					if (tokid == null)
						r.load("token", null);
					else
						r.get("token", tokid.toString());
				}
				r.logic("ensureWeAreNotLoggedIn");
			}
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void ensureWeAreNotLoggedIn(Responder resp, @Slot("token") RallavanSecurityToken token,
			@Slot("needed_new") boolean createdNew) throws GLSException {
		// Any stored state other than EMPTY counts as logged in; the redirect is only recorded and
		// takes effect after commit.
		if (token != null && token.state() != CredState.EMPTY) {
			redirectTo(loginCompleteUrl);
		} else {
			// When before already created a session (needed_new true), applyUserIdCookie fills
			// generated_userid. A cookie naming no stored token gets a fresh session here. An
			// existing EMPTY token gets the placeholder "false", so the generated_userid slot the
			// next steps take is filled in every branch.
			if (token == null && !createdNew)
				setNewUserId();
			else if (!createdNew)
				r.load("generated_userid", "false");
			// Other methods never get here, because process answers 405 before queuing this step.
			if (isGet())
				r.logic("generateLoginOptions");
			else if (isPost())
				r.logic("initiateLogin");
		}
	}

	/**
	 * newuserid is not passed to the template, which gets an empty model.
	 */
	public void generateLoginOptions(Responder resp, @Slot("generated_userid") String newuserid) throws IOException, TemplateException, GLSException {
		te.sendResource(resp, "loginOptions.fm", new HashMap<String, Object>());
	}
	
	/**
	 * OpenID discovery and association below make outgoing network calls that can each wait up to
	 * the 25 second timeouts.
	 */
	@GoingToBlock
	public void initiateLogin(Responder resp, @Slot("generated_userid") String newuserid) throws IOException, NotReadyException, DiscoveryException, MessageException, ConsumerException, GLSException {
		// Rebinds the thread-local, so that Security.getRelation on this thread returns this
		// request's relation while the provider calls run.
		security.set(this);
		if (openid == null || openid.trim().length() == 0) {
			if (oauth == null || oauth.trim().length() == 0) {
				// With neither openid nor oauth given, a plain-text 401 is written straight to the
				// response.
				resp.setStatus(401);
				resp.setContentType("text/plain");
				resp.write("no openid provided", null);
			} else
				oauthLogin(resp);
		} else
			openIdLogin(resp);
	}

	private void openIdLogin(Responder resp) throws DiscoveryException, YadisException, MessageException, ConsumerException, IOException, NotReadyException {
		logger.info("Attempting to associate with " + openid);

		// Both timeouts are in milliseconds, so each connect or read may wait 25 seconds.
		consumer.setConnectTimeout(25000);
		consumer.setSocketTimeout(25000);
		int tries = 0;
		List discoveries;
		while (true) {
			try {
				discoveries = consumer.discover(openid);
				break;
			} catch (YadisException ex) {
				logger.error(tries + "/3: Caught YadisException: " + ex + " trying to associate with " + openid);
				// Only a YadisException caused by a socket timeout is retried. tries becomes 1, 2
				// and 3 on the first three timeouts and 4 on the fourth, so discover runs at most
				// four times before the exception is rethrown. Other Yadis failures are rethrown
				// at once.
				if (ex.getCause() instanceof SocketTimeoutException && ++tries <= 3) {
					continue;
				}
				throw ex;
			}
		}
		// associate picks one of the discovered endpoints and sets up an association with it;
		// authenticate builds the request whose answer comes back to the openid_callback URL.
		DiscoveryInformation discovered = consumer.associate(discoveries);
		AuthRequest authReq = consumer.authenticate(discovered, returnToUrl);

		// OpenID 1.x providers get a GET redirect with all parameters in the URL, deferred until
		// commit; OpenID 2 requests go out as a self-submitting POST form instead.
		if (!discovered.isVersion2()) {
			redirectTo(authReq.getDestinationUrl(true));
		} else {
			resp.setContentType("text/html");
			ContinuationWriter pw = new ContinuationWriter(resp);

			pw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
			pw.write("<head>\n");
			pw.write("    <title>OpenID HTML FORM Redirection</title>\n");
			pw.write("</head>\n");
			pw.write("<body onload=\"document.forms['openid-form-redirection'].submit();\">\n");
			// The endpoint, and each parameter name and value below, are XHTML-escaped before
			// going into attribute values.
			pw.write("    <form name=\"openid-form-redirection\" action=\"" + StringUtil.XHTMLEnc(authReq.getOPEndpoint())
					+ "\" method=\"post\" accept-charset=\"utf-8\">\n");

			Map pm = authReq.getParameterMap();
			Iterator keyit = pm.keySet().iterator();
			while (keyit.hasNext()) {
				Object key = keyit.next();
				Object value = pm.get(key);
				pw.write("        <input type=\"hidden\" name=\"" + StringUtil.XHTMLEnc(String.valueOf(key)) + "\" value=\"" + StringUtil.XHTMLEnc(String.valueOf(value)) + "\"/>\n");
			}
			// The button lets the user submit the form when the onload script does not run.
			pw.write("<button type=\"submit\">Continue...</button>\n");

			pw.write("    </form>\n");
			pw.write("</body>\n");
			pw.write("</html>\n");
		}
	}
	
	private void oauthLogin(Responder resp) throws IOException {
		// The provider name comes straight from the request; an unknown name fails with
		// InvalidUsageException.
		IdentityProvider provider = providers.get(oauth);
		if (provider == null)
			throw new InvalidUsageException("there is no provider " + oauth);
		// Unlike Security.redirectTo, this redirects on the response at once rather than after
		// commit.
		URI redir = flow.begin(userid, provider);
		resp.redirectTo(redir.toString());
	}
}
