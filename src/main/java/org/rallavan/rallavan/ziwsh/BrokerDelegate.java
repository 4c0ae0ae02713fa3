/*
 * Handles websocket open and message events by building relations on a GLUnitOfWork, loading
 * values and named gets, and naming the method to run when the relation is ready. On open, it
 * derives a domain name from the host and has checkDomainExists confirm the domain exists. It then
 * has rememberToken check the stored security token and secret before registering the responder
 * with the finder. On each message, handle parses the token again and fetches the stored token.
 * dispatchMessage then finds the remembered entry and runs the message as that token's user. The
 * domainName field links open to later calls, so handle relies on an earlier open on the same
 * instance.
 */
package org.rallavan.rallavan.ziwsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.core.ActualRallavanUOW;
import org.rallavan.core.concepts.Domain;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

public class BrokerDelegate implements ZiwshListenerDelegate, RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private ZiIdFactory factory;
	/**
	 * One value per instance, overwritten by every open call and read by checkDomainExists and
	 * handle.
	 */
	private String domainName;
	
	public BrokerDelegate(@Param("idfactory") ZiIdFactory factory) {
		this.factory = factory;
		logger.info("Created a new BrokerDelegate");
	}

	@Override
	public void open(WebSocketFinder finder, EvalContext cx, String host, String token, String secret, WSResponder replyTo) {
		logger.info("opening websocket for " + token);

		// store the fact that this is a dessication dispatch
		replyTo.setDessication(token);

		GLUnitOfWork uow = (GLUnitOfWork) cx;
		try {
			// Strips one leading "rallavan." and then one "wsapi." label, so "rallavan.wsapi.a.b"
			// becomes "a.b". The result is kept in a field and reused by handle.
			domainName = host.replaceFirst("^rallavan.", "").replaceFirst("^wsapi.", "");
			UOWHost uh = new UOWHost(domainName);
			logger.info("have uh " + uh + " in rememberToken");
			uow.trait(UOWHost.class, uh);
			Relation r = uow.relation(this);

			// The domain id is built from the stripped host, and the get fills the "domain" slot
			// that checkDomainExists receives, or null if absent.
			String did = factory.unique("rallavan", domainName, "domain").toString();
			r.get("domain", did);
			r.logic("checkDomainExists");
			r.load(finder);
			r.load(replyTo);
			r.load("token", token);
			r.load("secret", secret);
			// Failures while building the relation are not thrown to the caller; they mark the
			// unit of work fatal instead.
			uow.makeReady(r);
		} catch (Exception ex) {
			logger.error("Error", ex);
			uow.fatalError(ex);
		}
	}

	public void checkDomainExists(UnitOfWork uow, Relation r, @Slot("domain") Domain domain, @Slot("token") String token) throws GLSException {
		if (domain == null) {
			uow.fatalError(new RuntimeException("There is no domain " + domainName));
			return;
		}
		ZiId id = parseToken(uow, token);
		logger.info("retrieving token "+id);
		// Chains a second step: rememberToken runs once the stored security token is fetched into
		// the "tok" slot, with slots loaded by open still present.
		r.logic("rememberToken");
		r.get("tok", id.toString());
	}

	/**
	 * Splits at the first dot, so "abc.example.org" yields token "abc" in domain "example.org"; a
	 * null or dot-less token throws.
	 */
	private ZiId parseToken(UnitOfWork uow, String token) {
		if (token == null)
			throw new RuntimeException("no security token provided");
		int first = token.indexOf(".");
		if (first == -1)
			throw new RuntimeException("invalid token - no domain: " + token);
		String domain = token.substring(first+1);
		token = token.substring(0, first);
		return factory.simple("security", domain , "token", token);
	}

	@SuppressWarnings("unused")
	public void rememberToken(WebSocketFinder finder, UnitOfWork uow, @Slot("token") String token, @Slot("tok") RallavanSecurityToken tok, @Slot("secret") String secret, WSResponder responder) {
		if (tok == null) {
			logger.error("there was no token " + token);
			responder.close("invalid token");
			return;
		}
		// The secret supplied at open must equal the one stored with the token, otherwise the
		// socket is closed with a reason.
		if (!secret.equals(tok.getSecret())) {
			logger.error("secret did not match for token " + token);
			responder.close("invalid secret");
			return;
		}
		logger.info("remembering responder " + responder + " for token " + token);
		// Registering here is what lets dispatchMessage later find an entry for this token.
		finder.remember(uow, token, tok, secret, responder);
	}

	@Override
	public void handle(WebSocketFinder finder, EvalContext cx, String host, String token, WSResponder responder, String text) {
		try {
			GLUnitOfWork uow = (GLUnitOfWork) cx;
			// The host argument is ignored here; the domain comes from the last open.
			uow.trait(UOWHost.class, new UOWHost(domainName));
			ZiId id = parseToken(uow, token);
			Relation r = uow.relation(this);
			r.load(finder);
			r.load(responder);
			r.load("id", id.toString());
			r.load("token", token);
			r.load("message", text);
			r.logic("dispatchMessage");
			r.get("tok", id.toString());
			uow.makeReady(r);
		} catch (Exception ex) {
			logger.error("Error", ex);
		}
	}

	/**
	 * Runs the message as the token's user through ActualRallavanUOW. It throws if the token or its
	 * registered handler is missing.
	 */
	public void dispatchMessage(UnitOfWork uow, WebSocketFinder finder, @Slot("id") String id, @Slot("token") String token, @Slot("tok") RallavanSecurityToken tok, WSResponder responder, @Slot("message") String msg) {
		if (tok == null)
			throw new RuntimeException("no security token found for " + id);
		logger.info("token " + tok.getToken() + " found with " + tok);
		WebSocketFinder.Entry e = finder.find(token, tok);
		if (e == null)
			throw new RuntimeException("There is no handler for token " + tok.getToken());
		// The token's identity is installed as a trait before dispatch so the handler's work runs
		// as that user.
		uow.trait(RallavanUOW.class, new ActualRallavanUOW(tok));
		e.dispatch(uow, msg);
	}
}
