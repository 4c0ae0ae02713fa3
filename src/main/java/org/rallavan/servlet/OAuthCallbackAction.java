/*
 * Takes the browser back from an OAuth identity provider and attaches the resulting credential to
 * the session. The framework supplies the complete callback URL through fullURLWithQuery before
 * process runs. On GET, handleCallback passes it to OAuthFlow.handleRedirect along with the
 * session id from the userid cookie. It then binds the session to the returned credential and
 * redirects to loginComplete.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.net.URI;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.oauth.NoCurrentOAuthTokenException;
import org.rallavan.servlet.oauth.OAuthFlow;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GoingToBlock;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.utils.IRandom;

public class OAuthCallbackAction extends Security implements RequestProcessor, NeedFullURLWithQuery {
	private final OAuthFlow flow;
	private final String loginCompleteUrl;
	private final String loginAgainUrl;
	private String fullUrl;

	public OAuthCallbackAction(@Param("rallavanUri") String rallavanUri, @Param("random") IRandom random,
			@Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager,
			@Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
			@Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te,
			@Param("idfactory") ZiIdFactory factory, @Param("oauthflow") OAuthFlow flow) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
		this.loginCompleteUrl = rallavanUri + "/loginComplete";
		this.loginAgainUrl = rallavanUri + "/login";
		this.flow = flow;
	}

	@Override
	public void fullURLWithQuery(String s) {
		// Kept whole, query string included, because handleCallback hands it to the flow as a URI.
		this.fullUrl = s;
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("handleCallback");
			else
				r.logic("send405");
			super.after(resp);
		} catch (Exception e) {
			super.handleException(resp, e);
		}
	}

	@GoingToBlock
	public void handleCallback(Responder resp) throws Exception, IOException {
		// Rebinds the thread-local, so that Security.getRelation on this thread resolves to this
		// request while the flow runs.
		security.set(this);
		try {
			String cred = flow.handleRedirect(userid, URI.create(fullUrl));
			// The binding is made in this request's unit of work, while the redirect below goes
			// out on the response at once.
			securityStore.bindSessionToCredential(uow, userid, cred);
			resp.redirectTo(loginCompleteUrl);
		} catch (NoCurrentOAuthTokenException e) {
			// Drop the session and send them back to /login to try again
			resp.clearCookie("userid");
			resp.redirectTo(loginAgainUrl);
		}
	}
}
