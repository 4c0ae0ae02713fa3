// Stand-in for an OpenID Connect sign-in service, on this machine over HTTP. GET /authorize
// redirects back to the redirect_uri with a new code and the state (everyone who asks is signed in
// as the one user given at start); POST /token answers a code it issued, once, with an access token
// and an id_token signed (RS256) with the provider's key, whose issuer and subject name that user.
// The key is kept in KEYFILE (base64 PKCS#8) and KEYFILE.pub (base64 X.509, for the config's keys),
// made on first start.
// Start: java -cp CLASSPATH standin.OidcProvider PORT KEYFILE ISSUER SUBJECT
package standin;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class OidcProvider {
	private final Set<String> codes = new HashSet<>();
	private final PrivateKey key;
	private final String issuer;
	private final String subject;

	public OidcProvider(File keyFile, String issuer, String subject) throws Exception {
		File pub = new File(keyFile.getPath() + ".pub");
		if (!keyFile.exists()) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
			Files.writeString(pub.toPath(), Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
		}
		this.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Files.readString(keyFile.toPath()))));
		this.issuer = issuer;
		this.subject = subject;
	}

	public HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/authorize", ex -> {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String code = UUID.randomUUID().toString();
			synchronized (codes) {
				codes.add(code);
			}
			String redir = q.get("redirect_uri");
			ex.getResponseHeaders().set("Location", redir + (redir.contains("?") ? "&" : "?") + "code=" + code + "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
			reply(ex, 302, null);
		});
		server.createContext("/token", ex -> {
			Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean known;
			synchronized (codes) {
				known = codes.remove(q.get("code"));
			}
			if (!known) {
				reply(ex, 400, "{\"error\": \"invalid_grant\"}");
				return;
			}
			long now = System.currentTimeMillis();
			String idToken = Jwts.builder().setIssuer(issuer).setSubject(subject).setIssuedAt(new Date(now)).setExpiration(new Date(now + 3600000))
				.signWith(SignatureAlgorithm.RS256, key).compact();
			reply(ex, 200, "{\"access_token\": \"" + UUID.randomUUID() + "\", \"token_type\": \"bearer\", \"expires_in\": 3600, \"scope\": \"openid\", \"id_token\": \"" + idToken + "\"}");
		});
		server.start();
		return server;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> ret = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int idx = kv.indexOf('=');
				if (idx > 0)
					ret.put(kv.substring(0, idx), URLDecoder.decode(kv.substring(idx + 1), StandardCharsets.UTF_8));
			}
		return ret;
	}

	private static void reply(HttpExchange ex, int status, String json) throws java.io.IOException {
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		if (json != null)
			ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		new OidcProvider(new File(args[1]), args[2], args[3]).start(Integer.parseInt(args[0]));
		System.out.println("OpenID Connect stand-in on http://localhost:" + args[0] + " signing in " + args[2] + "/" + args[3]);
	}
}
