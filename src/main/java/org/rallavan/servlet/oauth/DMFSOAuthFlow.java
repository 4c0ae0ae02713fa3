/*
 * Runs an OAuth2 authorization-code login in two halves. begin serializes the grant state into a
 * one-hour stored record and returns the provider's authorization URL. handleRedirect loads that
 * record, rebuilds the grant, exchanges the redirect for an access token, and checks the id_token
 * against the provider's keys to yield "issuer/subject". Both halves use the transaction manager's
 * current unit of work, which must carry a UOWHost trait. They must compute the same record id
 * from host and user id. handleRedirect blocks up to five seconds on the storage callback.
 */
package org.rallavan.servlet.oauth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.security.PublicKey;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.httpessentials.client.HttpRequestExecutor;
import org.dmfs.httpessentials.httpurlconnection.HttpUrlConnectionExecutor;
import org.dmfs.jems.optional.Optional;
import org.dmfs.oauth2.client.OAuth2AccessToken;
import org.dmfs.oauth2.client.OAuth2InteractiveGrant;
import org.dmfs.oauth2.client.grants.AuthorizationCodeGrant;
import org.dmfs.oauth2.client.scope.BasicScope;
import org.dmfs.oauth2.client.tokens.JsonAccessToken;
import org.dmfs.rfc3986.encoding.Precoded;
import org.dmfs.rfc3986.uris.LazyUri;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.interfaces.RelationProvider;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.RetrievedObject;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.exceptions.WrappedException;

public class DMFSOAuthFlow implements OAuthFlow {
	private final Logger logger = LoggerFactory.getLogger("OAuthFlow");
	private final OAuthProviders providers;
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final TxManager txmanager;
	private final HttpRequestExecutor executor;

	public DMFSOAuthFlow(@Param("oauthproviders") OAuthProviders providers, @Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("txmanager") TxManager txmanager, @Param("relationProvider") RelationProvider relationProvider) {
		this.providers = providers;
		this.storage = storage;
		this.factory = factory;
		this.txmanager = txmanager;
		// One HTTP executor is reused for every token exchange made by this instance.
		this.executor =  new HttpUrlConnectionExecutor();
	}

	@Override
	public URI begin(String userid, IdentityProvider provider) {
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.currentUOW();
		// The "openid" scope is what makes the provider return the id_token read in
		// handleRedirect.
		AuthorizationCodeGrant grant = new AuthorizationCodeGrant(provider.client, new BasicScope("openid"));
		OAuth2InteractiveGrant.OAuth2GrantState state = grant.state();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(state);
			oos.close();
			// handleRedirect rebuilds this same id from host and user id, so both must stay in
			// step.
			ZiId tokenId = factory.simple("oauthtoken", uow.trait(UOWHost.class).host, "token", userid);
			// Java serialization of the grant state, Base64-encoded so it can be kept as a string
			// in TokenState.
			String serstate = Base64.getEncoder().encodeToString(baos.toByteArray());
			TokenState token = new TokenState(uow);
			token.setProvider(provider.baseName);
			token.setSerstate(serstate);
			List<Throwable> errs = new ArrayList<>();
			CountDownLatch cdl = new CountDownLatch(2);
			// success and error both count down; error also records the throwable for the check
			// after create.
			TDACreateHandler handler = new TDACreateHandler() {
				@Override
				public void success() {
					cdl.countDown();
				}
				
				@Override
				public void error(Throwable ex) {
					errs.add(ex);
					cdl.countDown();
				}
				
				// an unfinished login on the same session is replaced by this one
				@Override
				public void alreadyExists() {
					// The re-create passes this same handler, so its outcome lands in errs and the
					// latch like the first attempt.
					storage.delete(uow, tokenId.toString(), () -> storage.create(uow, tokenId.toString(), token, storage.expireAfter(1, ChronoUnit.HOURS), this));
				}
			};
			storage.create(uow, tokenId.toString(), token, storage.expireAfter(1, ChronoUnit.HOURS), handler);
			// Only errors already recorded by the time create returns are seen here.
			if (!errs.isEmpty())
				throw errs.get(0);
		} catch (Throwable t) {
			// Any failure, checked or not, leaves begin as a wrapped unchecked exception.
			throw WrappedException.wrap(t);
		}
		return grant.authorizationUrl();
	}

	@Override
	public String handleRedirect(String userid, URI redirectUrl) throws Exception {
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.currentUOW();
		ZiId tokenId = factory.simple("oauthtoken", uow.trait(UOWHost.class).host, "token", userid);
		CompletableFuture<TokenState> ret = new CompletableFuture<>();
		UnitOfWork cx = txmanager.currentUOW();
		this.storage.retrieve(cx, tokenId.toString(), new TDARetrieveHandler() {
			@Override
			public void notfound() {
				logger.info("did not find the saved login state");
				// A missing record completes with null, which becomes NoCurrentOAuthTokenException
				// below.
				ret.complete(null);
			}

			@Override
			public <T> void found(RetrievedObject<T> retrieved) {
				logger.info("found the saved login state, completing " + ret);
				ret.complete((TokenState) retrieved.object());
			}

			@Override
			public void error(Throwable ex) {
				logger.error("error retrieving association", ex);
				ret.completeExceptionally(ex);
			}
		});
		// This line is in the place of a "join"
		logger.info("Blocking on " + ret + " to allow storage to be async but oauth not");
		// A timeout or a storage error surfaces from get and is thrown as is, since it is outside
		// the wrapping try.
		TokenState ts = ret.get(5, TimeUnit.SECONDS);
		if (ts == null)
			throw new NoCurrentOAuthTokenException(tokenId);
		// The provider is found by the base name saved in begin, not passed in by the caller.
		IdentityProvider provider = providers.get(ts.getProvider());
		if (provider == null)
			throw new CantHappenException("don't have provider " + ts.getProvider());
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(ts.getSerstate())));
			OAuth2InteractiveGrant.OAuth2GrantState state = (OAuth2InteractiveGrant.OAuth2GrantState) ois.readObject();
			// Rebuilds the grant from the saved state and the provider's client so the redirect
			// can be matched to it.
			OAuth2InteractiveGrant grant = state.grant(provider.client);
			// withRedirect takes the returned URL and accessToken performs the HTTP token exchange
			// through the shared executor.
			OAuth2AccessToken token = grant.withRedirect(new LazyUri(new Precoded(redirectUrl.toString()))).accessToken(executor);
			JsonAccessToken json = (JsonAccessToken) token;
			Optional<CharSequence> idt = json.extraParameter("id_token");
			if (idt.isPresent()) {
				String idv = (String) idt.value();
				System.out.println("id_token received");
				JwtParser p = Jwts.parser();
				// Keys are tried in order and the first one that parses the token wins; a bad
				// signature or unsupported token moves on, while other parse failures reach the
				// outer wrap.
				for (PublicKey k : provider.keys) {
					try {
						p.setSigningKey(k);
						Jwt<Header, Claims> parsedToken = p.parse(idv);
						Claims c = parsedToken.getBody();
						// With issuer "iss1" and subject "42" the login id is "iss1/42".
						String loginid = c.getIssuer() + "/" + c.getSubject();
						logger.info("have issuer " + c.getIssuer() + " and subject " + c.getSubject() + "; loginId = " + loginid);
						System.out.println(loginid);
						return loginid;
					} catch (SignatureException | UnsupportedJwtException e) {
						System.out.println("key did not work ... trying next");
					}
				}
				throw new CantHappenException("none of the keys worked");
			} else
				throw new CantHappenException("no id_token present");
		} catch (Throwable t) {
			throw WrappedException.wrap(t);
		}
	}

}
