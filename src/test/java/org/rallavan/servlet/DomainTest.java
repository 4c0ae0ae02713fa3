/*
 * Starts one server from config/server.json for the whole class, pointed at a local HTTPS file
 * server and a local OpenID Connect provider. Requests are sent as raw HTTP/1.0 over a socket, so
 * each can carry any Host header. Domain creation takes two steps: create posts to /createDomain
 * and decrypts the returned token with the RSA private key held here, then complete publishes a
 * value under the HTTPS server's .well-known folder and calls /completeDomain. localhostDomain
 * does this once for localhost, and the sign-in tests run against that domain. The Storage
 * subclass exposes the server's storage so tests can read what it wrote.
 */
package org.rallavan.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.server.ServerMain;
import org.rallavan.storage.memory.MemoryTDAStorage;
import org.rallavan.storage.memory.Stored;
import org.rallavan.tdastore.MemoryZiidRangeProvider;

import standin.HttpsFileServer;
import standin.OidcProvider;

// The server from the example config, with the HTTPS and OpenID Connect stand-ins; requests go over
// a plain socket so that they can name the Host.
public class DomainTest {
	/**
	 * Named in the server config in place of MemoryTDAStorage, so the server builds this class.
	 * The constructor publishes the instance in the static field that stored and the tests read.
	 */
	public static class Storage extends MemoryTDAStorage {
		public Storage() {
			storage = this;
		}
	}

	/**
	 * The user that localhostDomain makes the first user of localhost; the OpenID Connect provider
	 * started in start is given the same issuer and name.
	 */
	static final String USER = "https://first.example/alice";
	static MemoryTDAStorage storage;
	static int port;
	static File www;
	static KeyPair keys;
	/**
	 * Set once localhost exists, so the domain is created only once, however many tests need it.
	 */
	static boolean created;
	static final ZiIdURLFactory ids = new ZiIdURLFactory(new MemoryZiidRangeProvider());

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns the number
	 * for a server to bind later.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("dom").toFile();
		// The parent of www is served by the HTTPS file server, so files written into www appear
		// under /.well-known/.
		www = new File(dir, "www/.well-known");
		www.mkdirs();
		// The server gets only the public key, through the config; the private key stays here so
		// create can decrypt the token the server encrypts.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		File pub = new File(dir, "pub.b64");
		Files.writeString(pub.toPath(), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		int sport = freePort(), oport = freePort();
		File ks = new File(dir, "standin.p12");
		HttpsFileServer.start(www.getParentFile(), sport, ks);
		// The JVM trusts the keystore the HTTPS file server was started with, so HTTPS calls made
		// in this process accept its certificate.
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", HttpsFileServer.PASSWORD);
		File oidcKey = new File(dir, "oidc.key");
		// The config's oidcKey value is replaced below with the contents of oidc.key.pub, which
		// must exist once the provider has started.
		new OidcProvider(oidcKey, "https://first.example", "alice").start(oport);
		port = freePort();
		// Rewrites the example config by plain text replacement: the listening port, the domain
		// key file, the provider's host and port, the oidcKey value, prefixPort set to the HTTPS
		// file server port, and the storage class. Each replacement takes effect only if the
		// example file holds that exact string.
		String cfg = new String(Files.readAllBytes(new File("config/server.json").toPath()))
			.replace("8080", "" + port).replace("config/domain-key.b64", pub.getPath()).replace("localhost:8081", "localhost:" + oport)
			.replaceFirst("\"oidcKey\": \"[^\"]*\"", "\"oidcKey\": \"" + Files.readString(new File(dir, "oidc.key.pub").toPath()) + "\"")
			.replace("\"prefixPort\": -1", "\"prefixPort\": " + sport).replace("org.rallavan.storage.memory.MemoryTDAStorage", Storage.class.getName());
		// The port in the name gives each run its own file, and the finally removes it whether or
		// not the server starts.
		File cfgFile = new File("config/test-" + port + ".json");
		Files.writeString(cfgFile.toPath(), cfg);
		List<String> errors = new ArrayList<>();
		try {
			// A null from ServerMain.start fails the class setup, with the collected errors as the
			// message.
			assertNotNull(errors.toString(), ServerMain.start(cfgFile, errors::add));
		} finally {
			cfgFile.delete();
		}
	}

	// the whole reply; a path may also be a full URL on this server
	static String http(String host, String path, String body, String cookie) throws Exception {
		path = path.replaceFirst("^http://[^/]*", "");
		try (Socket s = new Socket("localhost", port)) {
			// HTTP/1.0 makes the server close the connection after one reply, which is what lets
			// readAllBytes return.
			String req = (body == null ? "GET " : "POST ") + path + " HTTP/1.0\r\nHost: " + host + "\r\n";
			if (cookie != null)
				req += "Cookie: userid=" + cookie + "\r\n";
			if (body != null)
				req += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
			s.getOutputStream().write((req + "\r\n" + (body == null ? "" : body)).getBytes());
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns group 1 of the first match of re in page, or null when nothing matches.
	 */
	static String find(String re, String page) {
		Matcher m = Pattern.compile(re).matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Reads the three-digit code from the status line: in 'HTTP/1.0 200 OK', characters 9 to 11
	 * are '200'.
	 */
	static String status(String resp) {
		return resp.substring(9, 12);
	}

	// asks for the domain and returns the pending id and the decrypted token
	static String[] create(String domain, String user) throws Exception {
		// The userid is URL-encoded for the form body. The reply page carries the pending id in a
		// span and the Base64 token, encrypted with the configured domain key, in a pre element.
		String page = http("rallavan." + domain, "/createDomain", "userid=" + URLEncoder.encode(user, "UTF-8"), null);
		// Decrypts with the private half of the pair whose public half went into the config; the
		// padding has to match what the server encrypts with.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		String token = new String(c.doFinal(Base64.getDecoder().decode(find("<pre id=\"token\">(.*)</pre>", page))));
		return new String[] { find("<span id=\"pending\">(.*)</span>", page), token };
	}

	static String complete(String domain, String pending, String published) throws Exception {
		// Publishes the value at .well-known/rallavan-key under the HTTPS file server's root
		// before asking the server to complete the pending domain.
		Files.writeString(new File(www, "rallavan-key").toPath(), published + "\n");
		return http("rallavan." + domain, "/completeDomain?pending=" + pending, null, null);
	}

	/**
	 * With synchronized and the created flag, the first caller creates and completes localhost and
	 * every later call returns at once.
	 */
	static synchronized void localhostDomain() throws Exception {
		if (!created) {
			String[] pt = create("localhost", USER);
			assertTrue(complete("localhost", pt[0], pt[1]).contains("Domain localhost created"));
			created = true;
		}
	}

	static Object stored(String scheme, String domain, String type, String id) {
		// A null id selects the unique-form id for the scheme, domain and type; otherwise the
		// simple form with the given id is used. The object is read straight from the captured
		// storage.
		return Stored.get(storage, (id == null ? ids.unique(scheme, domain, type) : ids.simple(scheme, domain, type, id)).toString());
	}

	@Test
	public void createDomainShowsTheFormThenGivesAPendingIdAndTheEncryptedTokenAndRefusesABadUserOrHost() throws Exception {
		assertTrue(http("rallavan.localhost", "/createDomain", null, null).contains("Create the domain localhost"));
		// The decrypted token must be exactly 117 letters and digits.
		assertTrue(create("localhost", "https://someone.example/")[1].matches("[A-Za-z0-9]{117}"));
		// An http userid is refused with 400, and so is a request whose Host lacks the rallavan.
		// prefix.
		assertEquals("400", status(http("rallavan.localhost", "/createDomain", "userid=http://someone.example/", null)));
		assertEquals("400", status(http("localhost", "/createDomain", "userid=https://someone.example/", null)));
	}

	@Test
	public void completeDomainCreatesTheDomainItsFirstUserAndAppsArenaAndASecondDomainReusesTheUser() throws Exception {
		localhostDomain();
		// The credential lives in the cross.domain scope under the URL-encoded user, and leads to
		// the identity, its root persona and the domain owner.
		Credential cred = (Credential) stored("security", "cross.domain", "credential", URLEncoder.encode(USER, "UTF-8"));
		Identity identity = (Identity) Stored.get(storage, cred.identity().toString());
		assertNotNull(Stored.get(storage, identity.getRootPersona().toString()));
		assertEquals(identity.ziid().toString(), ((JVMDomain) stored("rallavan", "localhost", "domain", null)).get("owner"));
		// Completing the domain also creates the apps arena and a secondary key category for each
		// of the two package indexes.
		assertNotNull(stored("data", "localhost", "arena", "apps"));
		assertNotNull(stored("seckeycat", "localhost", "arena", "apps/org.rallavan.secondaries.PackageByName"));
		assertNotNull(stored("seckeycat", "localhost", "arena", "apps/org.rallavan.secondaries.PackageByNameVersion"));

		// The machine's host name serves as a second domain. Completing it leaves the same
		// identity as owner, so the first user is reused and not created again.
		String other = InetAddress.getLocalHost().getHostName();
		String[] pt = create(other, USER);
		assertTrue(complete(other, pt[0], pt[1]).contains("Domain " + other + " created"));
		assertEquals(identity.ziid().toString(), ((JVMDomain) stored("rallavan", other, "domain", null)).get("owner"));
	}

	@Test
	public void aWrongTokenOrAnUnknownPendingIdFailsAndCreatesNothing() throws Exception {
		String user = "https://nobody.example/";
		String[] pt = create("localhost", user);
		// A token changed by one leading character and a pending id that was never issued both
		// fail, and no credential is made for that user.
		assertTrue(complete("localhost", pt[0], "x" + pt[1]).contains("failed"));
		assertTrue(complete("localhost", "nosuch", pt[1]).contains("failed"));
		assertNull(stored("security", "cross.domain", "credential", URLEncoder.encode(user, "UTF-8")));
	}

	@Test
	public void theFirstUserSignsInThroughTheProviderAndTheSessionIsValid() throws Exception {
		localhostDomain();
		// The Host includes the port because the redirect URLs compared below contain it.
		String host = "rallavan.localhost:" + port;
		// A first GET /login issues the session cookie used for the rest of the flow.
		String cookie = find("userid=([^;]*)", http(host, "/login", null, null));
		// An id with two query parameters checks that '&' comes back HTML-escaped as '&amp;' in
		// the form's claimed_id field.
		String id = "http://localhost:" + port + "/id?a=1&b=2";
		String form = http(host, "/login", "openid=" + URLEncoder.encode(id, "UTF-8"), cookie);
		assertTrue(form, form.contains("name=\"openid.claimed_id\" value=\"" + id.replace("&", "&amp;") + "\""));
		// a second login on the session replaces the first, unfinished one
		http(host, "/login", "oauth=oidc", cookie);
		// Only the second oidc login's redirect is followed. The provider is called without
		// following redirects, so its Location, a URL on this server, can be replayed through http
		// with the session cookie.
		String toProvider = find("Location: (.*)\r", http(host, "/login", "oauth=oidc", cookie));
		HttpURLConnection conn = (HttpURLConnection) new URL(toProvider).openConnection();
		conn.setInstanceFollowRedirects(false);
		String back = http(host, conn.getHeaderField("Location"), null, cookie);
		assertEquals("http://" + host + "/loginComplete", find("Location: (.*)\r", back));
		String done = http(host, "/loginComplete", null, cookie);
		// The finished login returns the cookie value as the token, together with a secret. The
		// pair checks as valid with 200, and a changed secret gives 401 with a Login-URI for this
		// host.
		assertEquals(cookie, find("X-Rallavan-Token: (.*)\r", done));
		String secret = find("X-Rallavan-Secret: (.*)\r", done);
		assertEquals("200", status(http(host, "/isValid/" + cookie + "/" + secret, null, null)));
		String bad = http(host, "/isValid/" + cookie + "/x" + secret, null, null);
		assertEquals("401", status(bad));
		assertEquals("http://" + host + "/login", find("Login-URI: (.*)\r", bad));
	}

	@Test
	public void loginRefusesWhatItCannotUse() throws Exception {
		localhostDomain();
		String host = "rallavan.localhost:" + port;
		String cookie = find("userid=([^;]*)", http(host, "/login", null, null));
		// An empty openid value is refused with 401, and the reply ends with the reason.
		String none = http(host, "/login", "openid=", cookie);
		assertEquals("401", status(none));
		assertTrue(none.endsWith("no openid provided"));
		// A callback with a state the session never started sends the browser back to /login and
		// resets the userid cookie to an empty quoted string.
		String callback = http(host, "/oauth_callback?code=c&state=s", null, cookie);
		assertEquals("http://" + host + "/login", find("Location: (.*)\r", callback));
		assertEquals("\"\"", find("userid=([^;]*)", callback));
		// A session that has not signed in gets 401 from /loginComplete, with a Desktop-URI
		// header.
		String unbound = http(host, "/loginComplete", null, cookie);
		assertEquals("401", status(unbound));
		assertNotNull(find("(Desktop-URI: .*)\r", unbound));
		// /desktop needs a callback: without one it answers 400. With one and no cookie it answers
		// 200 and stores a token under the localhost domain, whose id is the cookie value before
		// '.localhost'.
		assertEquals("400", status(http(host, "/desktop", null, cookie)));
		String visitor = http(host, "/desktop?callback=http://localhost:9/cb", null, null);
		assertEquals("200", status(visitor));
		assertNotNull(stored("security", "localhost", "token", find("userid=([^.;]*)\\.localhost", visitor)));
		// An unknown domain behind the rallavan. prefix is refused with 400.
		assertEquals("400", status(http("rallavan.nosuch", "/login", null, null)));
	}
}
