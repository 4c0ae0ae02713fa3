/*
 * Checks a token and secret pair sent as request parameters, and answers 401 when they do not
 * match a stored security token. The framework feeds parameters through stringValue before process
 * runs. process opens a unit of work through Security.before, queues checkValidToken for GET
 * requests, and Security.after runs it. checkValidToken parses the token into an id and has the
 * stored RallavanSecurityToken fetched into the tok slot; checkSecret then compares secrets. A
 * match writes nothing here, so Security.sendResponse completes the response after commit.
 */
package org.rallavan.servlet;

import java.io.IOException;

import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.utils.IRandom;

public class IsValid extends Security implements RequestPathParameters {
	String token;
	String secret;
	private String rallavanUri;

	public IsValid(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random,
			@Param("txmanager") TxManager txmanager, @Param("storage") TDAStorage storage,
			@Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore,
			@Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, null, txmanager, core, securityStore, te, factory);
		this.rallavanUri = rallavanUrl;
	}

	@Override
	public void hasSegment(String value) {
		// We'll do all our work in a logic function
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {
	}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the names token and secret are kept and any other parameter is ignored; a repeated
		// name keeps the value seen last.
		if (name.equals("token"))
			this.token = value;
		else if (name.equals("secret"))
			this.secret = value;
	}

	@Override
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (!isGet()) {
				send405(resp);
			} else {
				r.logic("checkValidToken");
			}
			super.after(resp);
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}

	public void checkValidToken(Responder resp) throws GLSException {
		// Both values are required; without them a fatal error is raised on the unit of work and
		// no store lookup is made.
		if (this.token == null || this.secret == null) {
			uow.fatalError(new RuntimeException("Did not specify token and secret"));
			return;
		}
		ZiId token = parseToken(this.token);
		r.logic("checkSecret");
		// A token with no dot parses to null, and tok is then loaded as null, so checkSecret still
		// runs and answers 401.
		if (token == null)
			r.load("tok", null);
		else
			r.get("tok", token.toString());
	}
	
	public void checkSecret(Responder resp, @Slot("tok") RallavanSecurityToken tok) throws IOException {
		// A missing token, a stored token with no secret and a differing secret all get the same
		// 401 carrying the login and desktop links.
		if (tok == null)
			notAuthorized(resp, rallavanUri);
		else if (tok.getSecret() == null || secret == null || !secret.equals(tok.getSecret()))
			notAuthorized(resp, rallavanUri);
	}
}
