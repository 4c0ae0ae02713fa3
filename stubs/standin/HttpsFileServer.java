// Stand-in for a domain's own web server (and for the S3 service CreateDomain's S3Reader reads
// from): serves the files of a folder over HTTPS on this machine, so a GET of /A/B returns the
// file FOLDER/A/B. The key store is made on first start with the JDK's keytool (a self-signed
// certificate for "localhost" and this machine's name); the same file serves as the trust store of its clients.
// Start: java -cp CLASSPATH standin.HttpsFileServer FOLDER PORT KEYSTORE
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpsFileServer {
	public static final String PASSWORD = "changeit";

	public static HttpsServer start(File folder, int port, File keystore) throws Exception {
		if (!keystore.exists()) {
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:" + InetAddress.getLocalHost().getHostName(), "-validity", "365", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (p.waitFor() != 0)
				throw new RuntimeException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream fis = new FileInputStream(keystore)) {
			ks.load(fis, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		File root = folder.getCanonicalFile();
		server.createContext("/", ex -> {
			File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
			if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
				ex.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(f.toPath());
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("serving " + args[0] + " on https://localhost:" + args[1]);
	}
}
