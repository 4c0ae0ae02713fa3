/*
 * Base for the login servlets: it collects the request method, host, cookies and parameters, then
 * runs each request in one unit of work with a relation that schedules this object's public
 * methods by name. Subclasses call before, queue their steps with r.logic, then call after. after
 * enacts the unit and on commit sends either the redirect recorded by redirectTo or a plain
 * completion; a rollback sends 400 instead. before also checks that the host's domain exists and
 * creates a session with a userid cookie when none came in. A per-thread reference lets the static
 * getRelation reach the current request's relation.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.openid4java.consumer.ConsumerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Domain;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.utils.IRandom;

public abstract class Security implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters,
		CookieAware, RelationHandler {
	/**
	 * Set in before and again by blocking steps; getRelation reads it, so it holds a value only on
	 * threads that did so.
	 */
	protected static final ThreadLocal<Security> security = new ThreadLocal<Security>();
	protected final IRandom random;
	protected final Logger logger = LoggerFactory.getLogger("Security");
	protected final ConsumerManager consumer;
	protected final TemplateEngine te;
	protected final RallavanCore core;
	protected final ThreadAwareTxManager txmanager;
	protected final SecurityStore securityStore;
	private String methodName;
	protected String userid;
	protected UnitOfWork uow;
	protected Relation r;
	private String wantRedir;
	protected String domain;
	private ZiIdFactory factory;

	public Security(IRandom random, ConsumerManager consumer, TxManager txmanager, RallavanCore core,
			SecurityStore securityStore, TemplateEngine te, ZiIdFactory factory) {
		this.random = random;
		this.consumer = consumer;
		// The cast means only a ThreadAwareTxManager can be passed; any other TxManager fails here
		// with ClassCastException.
		this.txmanager = (ThreadAwareTxManager) txmanager;
		this.core = core;
		this.securityStore = securityStore;
		this.te = te;
		this.factory = factory;
	}

	@Override
	public void provideHost(String name, int port) {
		// The regex strips a leading "rallavan" plus any one character, so "rallavan.example.com"
		// gives domain "example.com"; a host without that prefix is used whole.
		this.domain = name.replaceFirst("^rallavan.", "");
		logger.info("Request has come in on " + name + " and " + port + "; domain = " + domain);
	}

	@Override
	public void requestMethod(String methodName) {
		this.methodName = methodName;
	}
	
	protected boolean isGet() {
		return "GET".equals(methodName);
	}

	protected boolean isPost() {
		return "POST".equals(methodName);
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
	}
	
	@Override
	public String[] cookiesWanted() {
		return new String[] { "userid" };
	}

	@Override
	public void cookie(String name, String value) {
		if (name.equals("userid")) {
			userid = value;
			logger.info("cookie 'userid' is present");
		}
	}

	protected void before(Responder resp) {
		try {
			// The unit and relation must exist before any slot is loaded, and domain must already
			// be set by provideHost, because the UOWHost trait and the domain id are both built
			// from it.
			uow = txmanager.newUnit();
			uow.trait(UOWHost.class, new UOWHost(domain));
			// Each request gets a 5 second timeout labelled with the unit id, the method and the
			// concrete class.
			resp.setTimeout(uow.id() + " " + methodName + " " + getClass().getName(), 5, TimeUnit.SECONDS);
			r = uow.relation(this);
			security.set(this);
			ZiId did = factory.unique("rallavan", domain, "domain");
			r.get("domain", did.toString());
			// Makes the responder available to steps that take a Responder parameter.
			r.load(resp);
			r.logic("checkDomainExists");
			logger.info("Security Servlet handling " + methodName + " " + getClass().getName());
			logger.info("userid is " + (userid == null ? "not set" : "set"));
			// needed_new records whether this request had to create the session; Login reads it so
			// it does not create a second one.
			if (userid != null) {
				r.load("userid", userid);
				r.load("needed_new", false);
			} else {
				setNewUserId();
				r.load("needed_new", true);
			}
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public void checkDomainExists(UnitOfWork uow, @Slot("domain") Domain domain) {
		if (domain == null)
			uow.fatalError(new RuntimeException("There is no domain " + this.domain));
	}

	public void setNewUserId() throws GLSException {
		securityStore.newSessionToken(uow, r);
		r.logic("applyUserIdCookie");
	}

	public void applyUserIdCookie(Responder resp, Relation r, @Slot("domain") Domain domain, @Slot("new_userid") String userid) {
		// With no domain stored, no cookie is set and the userid and generated_userid slots stay
		// unfilled.
		if (domain == null)
			return;
		// The cookie is the new id joined to the domain name by a dot: "abc" and "example.com"
		// give "abc.example.com", which parseToken splits back at the first dot.
		String token = userid + "." + domain.domainName();
		logger.info("Created new session for " + domain.domainName());
		resp.setCookie("userid", token).setPath("/");
		r.load("userid", token);
		r.load("generated_userid", token);
	}
	
	protected void after(Responder resp) throws GLSException {
		// Both outcome handlers are registered before enact, so the response is sent only once the
		// outcome is known.
		r.whenCommitted("sendResponse");
		r.whenRolledBack("clearResponse");
		uow.enact();
		// waitForResult blocks this thread until the unit finishes; the thread's unit is then
		// cleared, so the next request on this thread starts without one.
		uow.waitForResult();
		txmanager.currentThreadUOW(null);
		if (uow.hadError())
			resp.handleError(uow.getError());
	}

	protected void redirectTo(String url) {
		// Only recorded here; sendResponse issues it after commit, so redirectTo has no effect
		// when the unit rolls back.
		this.wantRedir = url;
	}

	public void sendResponse(Responder resp) throws IOException {
		if (wantRedir != null)
			resp.redirectTo(wantRedir);
		else
			resp.done();
	}

	protected void notAuthorized(Responder resp, String rallavanUri) {
		resp.setHeader("Login-URI", rallavanUri + "/login");
		resp.setHeader("Desktop-URI", rallavanUri + "/desktop");
		resp.setStatus(401);
		resp.done();
	}

	public void clearResponse(Responder resp) throws IOException {
		resp.setStatus(400);
		resp.done();
	}

	protected ZiId parseToken(String token) {
		// Splits at the first dot: "abc.example.com" gives token "abc" in domain "example.com".
		// Callers check for null before calling.
		int first = token.indexOf(".");
		if (first == -1) {
			logger.warn("invalid userid token sent from client: " + token + "; ignoring it");
			return null;
		}
		String domain = token.substring(first + 1);
		token = token.substring(0, first);
		return factory.simple("security", domain, "token", token);
	}

	protected void handleException(Responder resp, Exception ex) throws IOException {
		// IOExceptions go back to the caller; anything else becomes a 500 with the stack trace as
		// text, and the thread's unit is cleared as after does.
		if (ex instanceof IOException)
			throw (IOException) ex;
		logger.error("Failure in " + this.getClass(), ex);
		resp.setStatus(500);
		resp.setContentType("text/plain");
		PrintWriter w = new PrintWriter(new BackwardsCompatibleBlockingWriter(resp));
		ex.printStackTrace(w);
		w.flush();
		txmanager.currentThreadUOW(null);
	}

	/**
	 * Public and taking only a Responder, so it can be named as a step through r.logic, as send405
	 * is.
	 */
	public void send400(Responder resp) {
		resp.setStatus(400);
	}

	public void send405(Responder resp) {
		resp.setStatus(405);
	}
	
	public static Relation getRelation() {
		// Throws NullPointerException on a thread where no Security has been set.
		return security.get().r;
	}
}
