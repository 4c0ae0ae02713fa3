/*
 * newSessionToken stores an empty token under a fresh random name and loads that name into the
 * new_userid slot. bindSessionToCredential later reads the token and the credential in one
 * relation and lets Binder.bind fill in the state, identity, credential and a new secret.
 * getTokenSecret and getTokenState each read one field of the token into a slot, or load null when
 * the session id has no domain. tokenKey is the one parser of session ids, so every lookup depends
 * on the NAME.DOMAIN form.
 */
package org.rallavan.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.pelmeren.exceptions.NotImplementedException;
import org.pelmeren.utils.IRandom;
import org.torsarix.jvm.FLEvalContext;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;

/**
 * Session tokens kept in the storage as RallavanSecurityTokens, under
 * security://DOMAIN/token/NAME for the session "NAME.DOMAIN" that the userid cookie carries.
 */
public class StoredSecurityStore implements SecurityStore {
	private final ZiIdFactory factory;
	private final IRandom random;

	public StoredSecurityStore(@Param("idfactory") ZiIdFactory factory, @Param("random") IRandom random) {
		this.factory = factory;
		this.random = random;
	}

	/**
	 * 24 random bytes give 32 URL-safe Base64 characters with no padding. The name therefore holds
	 * no '.', so tokenKey's split at the first dot falls between the name and the domain.
	 */
	private String fresh() {
		byte[] bs = new byte[24];
		random.nextBytes(bs);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bs);
	}

	// the storage key of the session "NAME.DOMAIN", or null if it has no domain
	private String tokenKey(String sessionId) {
		// Splitting at the first dot keeps any dots of the domain, so "abc.example.org" gives name
		// "abc" and domain "example.org".
		int idx = sessionId == null ? -1 : sessionId.indexOf('.');
		// A null id, or one with no dot, has no key.
		if (idx == -1)
			return null;
		return factory.simple("security", sessionId.substring(idx + 1), "token", sessionId.substring(0, idx)).toString();
	}

	@Override
	public void newSessionToken(UnitOfWork uow, Relation p) {
		String domain = uow.trait(UOWHost.class).host;
		String name = fresh();
		// the secret is given when the session is bound to a credential
		Object tok = RallavanSecurityToken.eval((FLEvalContext) uow, new Object[] { name + "." + domain, null, CredState.EMPTY, null });
		p.create(factory.simple("security", domain, "token", name).toString(), tok);
		// Only the name goes into new_userid, while the token records the full "NAME.DOMAIN" id
		// that tokenKey parses.
		p.load("new_userid", name);
	}

	/**
	 * The session becomes WELLKNOWN as the identity of the credential, or REGISTERING while the
	 * credential has no identity (or does not exist yet).
	 */
	@Override
	public void bindSessionToCredential(UnitOfWork uow, String sessionId, String credId) {
		String tk = tokenKey(sessionId);
		// A session id without a domain binds nothing, and no error is raised.
		if (tk == null)
			return;
		// The secret is drawn before the relation runs, so each bind gives the session a new
		// secret.
		Relation r = uow.relation(new Binder(tk, credId, fresh()));
		r.get("token", tk);
		// The credential id is encoded as in StoredRallavanCore.newCredential, so a credential
		// made there from the same userid is found here.
		r.get("cred", factory.simple("security", "cross.domain", "credential", URLEncoder.encode(credId, StandardCharsets.UTF_8)).toString());
		try {
			r.logic("bind");
		} catch (GLSException ex) {
			// A failure to declare the bind logic becomes a fatal error of the whole unit of work
			// rather than an exception to the caller.
			uow.fatalError(ex);
		}
		// makeReady is called last, after both slots and the logic are declared.
		r.makeReady();
	}

	/**
	 * Carries the token key, credential id and fresh secret into the logic that the relation runs
	 * under the name "bind", with the loaded slots.
	 */
	public static class Binder implements RelationHandler {
		private final String tokenKey;
		private final String credId;
		private final String secret;

		public Binder(String tokenKey, String credId, String secret) {
			this.tokenKey = tokenKey;
			this.credId = credId;
			this.secret = secret;
		}

		public void bind(Relation r, @Slot("token") RallavanSecurityToken tok, @Slot("cred") Credential cred) {
			// A missing token leaves everything unchanged.
			if (tok == null)
				return;
			// A missing credential is treated like one with no identity, so the session becomes
			// REGISTERING.
			ZiId identity = cred == null ? null : cred.identity();
			tok.set("state", identity != null ? CredState.WELLKNOWN : CredState.REGISTERING);
			tok.set("identity", identity);
			tok.set("credential", credId);
			tok.set("secret", secret);
			// The changed token is written back under the key it was read from.
			r.update(tokenKey, tok);
		}
	}

	@Override
	public void getTokenSecret(Relation p, String slot, String sessionId) {
		String tk = tokenKey(sessionId);
		// With no key, the slot is filled with null at once rather than left unloaded.
		if (tk == null)
			p.load(slot, null);
		else
			p.get(slot, tk, (RallavanSecurityToken t) -> t.getSecret());
	}

	@Override
	public void getTokenState(Relation p, String slot, String sessionId) {
		String tk = tokenKey(sessionId);
		if (tk == null)
			p.load(slot, null);
		else
			p.get(slot, tk, (RallavanSecurityToken t) -> t.state());
	}

	@Override
	public void bindSessionToIdentity(UnitOfWork uow, String sessionId, Identity identity) {
		throw new NotImplementedException();
	}

	@Override
	public void deleteToken(Relation p, String sessionId) {
		throw new NotImplementedException();
	}

	@Override
	public void getCredentialFor(Relation p, String sessionId, String credId) {
		throw new NotImplementedException();
	}

	@Override
	public void touchToken(Relation p, String currentSession) {
		throw new NotImplementedException();
	}

	@Override
	public void getIdentityFor(Relation p, String sessionId, String fldname) {
		throw new NotImplementedException();
	}

	@Override
	public void getIdentity(Relation p, String sessionId, ZiId id) {
		throw new NotImplementedException();
	}
}
