/*
 * Completes a pending domain registration on a GET whose host is rallavan.<domain> and whose
 * pending parameter names the pending record. The callbacks provideHost, requestMethod and
 * stringValue fill the instance fields before process runs. completeDomain builds a unit of work
 * whose relation chains findCredForPendingDomain, findIdentityAndPersonaForExistingCreds,
 * getPersonaFromIdentity and createDomain through named slots. It then fetches the token the
 * domain publishes at /.well-known/rallavan-key into the wktoken slot. createDomain acts only when
 * that token and the domain match the pending record, and sendReply renders the outcome on commit
 * or rollback.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.TypeOf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.PendingDomain;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;
import org.rallavan.core.fl.IdentityAndPersonaPair;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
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
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.utils.FileUtils;
import org.pelmeren.utils.StringUtil;

public class CompleteDomain implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters, RelationHandler {
	/**
	 * Milliseconds the responder waits for the unit of work, read once at class load from the
	 * RALLAVAN_UOW_TIMEOUT environment variable, then the rallavan.uow.timeout system property,
	 * defaulting to 5000; a non-numeric value makes parseInt throw during class initialisation.
	 */
	private static int UOW_TIMEOUT;
	static {
		String tostr = System.getenv("RALLAVAN_UOW_TIMEOUT");
		if (tostr == null)
			tostr = System.getProperty("rallavan.uow.timeout");
		if (tostr != null)
			UOW_TIMEOUT =  Integer.parseInt(tostr);
		else
			UOW_TIMEOUT = 5000;
	}

	protected final Logger logger = LoggerFactory.getLogger("Security");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final DataStore ds;
	private final RallavanCore core;
	private final int port;
	private final TemplateEngine te;
	private String rallavanDomain;
	private String method;
	private String pendingid;
	/**
	 * Set only by createDomain once both checks pass, and cleared by sendReply if the unit ends
	 * with an error, so it is the flag the reply template reports.
	 */
	boolean success = false;
	private String domain;
	/**
	 * Read from the pending record in findCredForPendingDomain or createDomain and echoed in the
	 * reply; it stays null when no pending record is found.
	 */
	private String userid;

	public CompleteDomain(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("core") RallavanCore core, @Param("datastore") DataStore ds, @Param("prefixPort") int port, @Param("templateEngine") TemplateEngine te) {
		this.txmanager = txmanager;
		this.factory = factory;
		this.core = core;
		this.ds = ds;
		this.port = port;
		this.te = te;
	}

	public TxManager getTxManager() {
		return txmanager;
	}

	public ZiIdFactory getFactory() {
		return factory;
	}

	@Override
	public void provideHost(String name, int port) {
		this.rallavanDomain = name;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if ("pending".equals(name)) {
			this.pendingid = value;
		}
	}

	@Override
	public void process(Responder resp) throws Exception {
		// requestMethod must have been called before this, since a null method makes the string
		// switch throw NullPointerException; only GET is handled.
		switch (method) {
		case "GET":
			completeDomain(resp);
			break;
		default:
			resp.setStatus(405);
		}
	}

	public void completeDomain(Responder resp) throws Exception {
		logger.info("attempting to complete domain " + rallavanDomain);
		// The target domain is derived by stripping this prefix, so a host without it cannot be
		// handled; no unit of work is started when this check or the pending id check fails.
		if (this.rallavanDomain == null || !rallavanDomain.startsWith("rallavan.")) {
			resp.setStatus(400);
			resp.write("cannot create a domain if the server host does not start rallavan.", null);
			return;
		}
		if (pendingid == null) {
			resp.setStatus(400);
			resp.write("must specify a value for the pending creation", null);
			return;
		}
		UnitOfWork uow = txmanager.newUnit();
		// The check above guarantees the prefix, so for example "rallavan.example.com" becomes
		// "example.com".
		this.domain = rallavanDomain.replaceFirst("^rallavan.", "");
		uow.trait(UOWHost.class, new UOWHost(domain));
		resp.setTimeout(uow + " completeDomain", UOW_TIMEOUT, TimeUnit.MILLISECONDS);
		Relation r = uow.relation(this);
		r.load("domain", domain);
		r.load(resp);
		// The pending record is looked up by an id built from the stripped domain and the pending
		// parameter, and becomes the pending slot that findCredForPendingDomain and createDomain
		// read.
		String pid = factory.simple("pending", domain, "domain", pendingid).toString();
		r.get("pending", pid);
		r.logic("findCredForPendingDomain");
		r.logic("findIdentityAndPersonaForExistingCreds");
		r.logic("createDomain");
		// createDomain reads the wktoken slot, which is loaded only after enact, once the HTTP
		// fetch below has returned.
		r.background("wktoken");
		uow.enact();
		String wktoken = null;
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			String pt = "";
			if (port != -1) {
				pt = ":" + port;
			}
			String getUrl = "https://" + domain + pt + "/.well-known/rallavan-key";
			logger.info("Attempting to GET " + getUrl);
			HttpGet get = new HttpGet(getUrl);
			HttpResponse cliresp = client.execute(get);
			if (cliresp != null && cliresp.getEntity() != null) {
				wktoken = new String(FileUtils.readAllStream(cliresp.getEntity().getContent()), "UTF-8");
			}
			logger.info("Have token " + wktoken);
		} catch (Exception ex) {
			// Any failure here, such as a connection error, leaves wktoken null, so createDomain
			// declines and the reply reports failure.
			logger.error("failed to retrieve token from " + domain, ex);
		}
		r.load("wktoken", wktoken);
		// sendReply is registered for both commit and rollback so the template response is sent
		// whichever way the unit ends.
		r.whenCommitted("sendReply");
		r.whenRolledBack("sendReply");
		uow.waitForResult();
	}
	
	public void findCredForPendingDomain(UnitOfWork uow, Relation r, @Slot(value="pending") PendingDomain pd) throws Exception {
		// Loading a null cred still fills the slot, so the next step receives null and loads null
		// identity and persona.
		if (domain == null || pd == null) {
			r.load("cred", null);
			return;
		}
		userid = (String) pd._field_userid((FLEvalContext) uow, null);
		String credid = factory.simple("security", "cross.domain", "credential", URLEncoder.encode(userid, "UTF-8")).toString();
		r.get("cred", credid);
	}
	
	/**
	 * Resolves the credential's identity, then schedules getPersonaFromIdentity to fetch its root
	 * persona; a missing credential yields null for both slots, which createDomain treats as a new
	 * user.
	 */
	public void findIdentityAndPersonaForExistingCreds(Relation r, @Slot("cred") Credential cred) throws GLSException {
		if (cred == null) {
			r.load("identity", null);
			r.load("persona", null);
		} else {
			r.get("identity", cred.identity().toString());
			r.logic("getPersonaFromIdentity");
		}
	}
	
	public void getPersonaFromIdentity(Relation r, @Slot("identity") Identity identity) {
		if (identity == null)
			r.load("persona", null);
		else
			r.get("persona", identity.getRootPersona().toString());
	}
	
	public void createDomain(UnitOfWork uow, Relation r, @Slot(value="pending") PendingDomain pd, @Slot("wktoken") String wktoken, @Slot("identity") Identity identity, @Slot("persona") Persona persona) throws IOException, TemplateException {
		if (domain == null) {
			logger.info("not creating domain because domain is NULL");
		}
		if (pd == null) {
			logger.info("not creating domain because pd is NULL");
		}
		if (wktoken == null) {
			logger.info("not creating domain because wktoken is NULL");
		}
		if (domain == null || pd == null || wktoken == null)
			return;
		wktoken = StringUtil.removeAllWS(wktoken);
		logger.info("after stripping, token is " + wktoken.length() + " => *" + wktoken + "*");
		FLEvalContext cx = (FLEvalContext) uow;
		Object mytoken = pd._field_token(cx, null);
		Object reqdomain = pd._field_domain(cx, null);
		// wktoken.equals matches only when the record's token is a String with identical content,
		// e.g. a fetched body of abc123 followed by a newline strips to abc123 and matches a
		// stored abc123; either mismatch is logged and leaves success false.
		if (!wktoken.equals(mytoken) || !domain.equals(reqdomain)) {
			if (!wktoken.equals(mytoken))
				logger.error("domain creation for " + domain + " failed because " + wktoken + " did not match " + mytoken);
			if (!domain.equals(reqdomain))
				logger.error("domain creation for " + domain + " failed because " + domain + " did not match " + reqdomain);
			return;
		}
		success = true;
		this.userid = (String) pd._field_userid(cx, null);
		IdentityAndPersona ip;
		// A user with no existing credential gets a new credential, identity and persona;
		// otherwise the found identity and its root persona own the domain.
		if (identity == null) {
			ip = createUserThings(uow, r, userid);
		} else {
			ip = new IdentityAndPersonaPair(identity, persona);
		}
		
		actuallyCreateDomain(uow, r, ip, domain);
	}

	/**
	 * Creates the credential and identity under the cred, identity and persona slots of r, links
	 * them in both directions and saves the credential.
	 */
	private IdentityAndPersona createUserThings(UnitOfWork uow, Relation r, String userid) {
		Credential cred = core.newCredential(uow, r, "cred", userid);
		IdentityAndPersona ip = core.newIdentity(uow, r, "identity", "persona");
		Identity id = ip.identity();
		logger.info("Created credential " + cred);
		logger.info("Created identity " + id);
		cred.setIdentity(id);
		id.addCredential((FLEvalContext) uow, cred);
		core.saveCredential(r, cred);
		return ip;
	}

	/**
	 * Creates the domain under a unique id and the apps arena under data/<domain>/arena/apps,
	 * exposes the arena in slot apparena-<domain>, and attaches secondary keysets for domain
	 * lookup and for packages by name and by name and version, each with a FailUOWHandler on the
	 * same unit.
	 */
	private Domain actuallyCreateDomain(UnitOfWork uow, Relation r, IdentityAndPersona ip, String d) {
		ZiId did = factory.unique("rallavan", d, "domain");
		JVMDomain dom = new JVMDomain((FLEvalContext)uow, d, did, ip.identity(), ip.persona());
		r.create(did.toString(), dom);
		ds.attachSecondaryKeyset((FLEvalContext) uow, new Object[] {did.toString(), "org.rallavan.DomainKey", new FailUOWHandler(uow)});
		ZiId aaId = factory.simple("data", d, "arena", "apps");
		JVMArena appArena = new JVMArena((FLEvalContext) uow);
		r.create(aaId.toString(), appArena);
		r.load("apparena-" + d, appArena);
		ds.attachSecondaryKeyset((FLEvalContext) uow, new Object[] {aaId.toString(), new TypeOf(PackageByName.class), new FailUOWHandler(uow)});
		ds.attachSecondaryKeyset((FLEvalContext) uow, new Object[] {aaId.toString(), new TypeOf(PackageByNameVersion.class), new FailUOWHandler(uow)});
		return dom;
	}
	

	
	public void sendReply(UnitOfWork uow, Relation r, TxError e, Responder resp) throws IOException, TemplateException {
		// An error from the unit turns success off even if createDomain verified the token, so a
		// failed commit is reported as failure.
		this.success &= (e == null); 
		HashMap<String, Object> props = new HashMap<>();
		props.put("domain", this.domain);
		props.put("success", this.success);
		props.put("userid", this.userid);
		te.sendResource(resp, "domainCreated.fm", props);
		resp.done();
	}

	/**
	 * Skips token verification and creates a new credential and identity for initialUser before
	 * creating the domain.
	 */
	public Domain createDomainOnDemand(UnitOfWork uow, Relation r, String domain, String initialUser) {
		IdentityAndPersona ip = createUserThings(uow, r, initialUser);
		return actuallyCreateDomain(uow, r, ip, domain);
	}

	/**
	 * Creates a credential, identity and persona for user through createUserThings and discards
	 * the returned pair.
	 */
	public void createUserInDomain(UnitOfWork uow, Relation r, Domain domain, String user) {
		createUserThings(uow, r, user);
	}

}
