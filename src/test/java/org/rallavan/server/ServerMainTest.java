/*
 * Writes a JSON config into a temp folder and starts one GrizzlyTDAServer through ServerMain for
 * all tests. The config sets up file serving, class-path resources, a WebSocket echo and an
 * IDProvider. get sends plain HTTP requests and returns status, content type and body. Other tests
 * start a second server with a Probe at the root, feed ServerMain a bad config both in-process and
 * in a child JVM, call FileResponseProcessor directly, and drive BackwardsCompatibleBlockingWriter
 * against a responder that fails later. dir, server and port are shared statics set in start.
 */
package org.rallavan.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelmeren.utils.FileUtils;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.server.tda.writers.MemoryResponder;
import org.rallavan.servlet.basic.FileResponseProcessor;
import org.rallavan.servlet.basic.ResourceResponseProcessor;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedBaseURI;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.WSResponder;

public class ServerMainTest {
	/**
	 * The binary name, with $, of the nested Node class in ExtractorsTest, so the config can
	 * create it by class name.
	 */
	private static final String NODE = "org.rallavan.server.di.ExtractorsTest$Node";
	private static File dir;
	private static GrizzlyTDAServer server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("srv").toFile();
		// secret.txt sits beside www rather than inside it, so the traversal test has a file it
		// must not reach.
		new File(dir, "www/sub").mkdirs();
		write("www/a.txt", "file a");
		write("www/sub/b.txt", "file b");
		write("secret.txt", "secret");
		// Binding port 0 and closing the socket gives a free port for the config.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// "a" refers to "b" through the constant "bref", so "b" must be created first
		File cfg = write("server.json", ("{'port': " + port + ", 'constants': {'host': 'me', 'bref': '_b_'}, 'files': {'www': 'www'},"
			+ "'objects': {'a': {'class': '" + NODE + "', 'a': '1', 'b': '2', 'c': '3', 'next': '_bref_'},"
			+ "  'b': {'class': '" + NODE + "', 'a': '1', 'b': '2', 'c': '3', 'next': null}},"
			+ "'paths': {'/files/*': {'class': 'org.rallavan.servlet.basic.FileResponseProcessor', 'under': '_www_', 'type': 'text/plain'},"
			+ "  '/resource/{name}': {'class': 'org.rallavan.servlet.basic.ResourceResponseProcessor'},"
			+ "  '/ws': {'class': '" + Echo.class.getName() + "'},"
			+ "  '/id': {'class': 'org.rallavan.openid.id.IDProvider', 'authURL': '%%http://%host%/auth%%'}}}").replace('\'', '"'));
		List<String> errors = new ArrayList<>();
		server = ServerMain.start(cfg, errors::add);
		assertEquals("[]", errors.toString());
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void anUnhandledPathIs404AndABadConfigIsReportedWithANonZeroExit() throws Exception {
		// No path in the config matches "/nothing".
		assertEquals("404", get("GET", "/nothing")[0]);
		// The bad config has an unknown class and an IDProvider with no authURL. start returns
		// null, and the errors arrive in that order.
		File bad = write("bad.json", "{\"port\": 1, \"objects\": {\"x\": {\"class\": \"no.Such\"}},"
			+ "\"paths\": {\"/id\": {\"class\": \"org.rallavan.openid.id.IDProvider\"}}}");
		List<String> errors = new ArrayList<>();
		assertNull(ServerMain.start(bad, errors::add));
		assertTrue(errors.toString(), errors.get(0).contains("no.Such does not exist"));
		assertTrue(errors.toString(), errors.get(1).contains("IDProvider"));
		// Runs ServerMain's main in a child JVM with the same class path. Output is merged and
		// read to the end so the child cannot block on a full pipe, and its exit code must not be
		// 0.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			ServerMain.class.getName(), bad.getPath()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertNotEquals(0, p.waitFor());
	}

	@Test
	public void filesAreServedWithTheirTypeFromTheFolderOnly() throws Exception {
		assertEquals("[200, text/plain, file a]", Arrays.toString(get("GET", "/files/a.txt")));
		assertEquals("file b", get("GET", "/files/sub/b.txt")[2]);
		// Whatever happens to "../" on the way, the request must not succeed.
		assertNotEquals("200", get("GET", "/files/../secret.txt")[0]);
		FileResponseProcessor frp = new FileResponseProcessor(new File(dir, "www"), null);
		// Sets the "*" path parameter directly, so "/../secret.txt" reaches the processor
		// unchanged. process must then throw FileNotFoundException rather than serve the file.
		frp.stringValue("*", "/../secret.txt", ParameterSource.PATH);
		try {
			frp.process(new MemoryResponder());
			throw new AssertionError("served a file outside the folder");
		} catch (FileNotFoundException ex) {
		}
	}

	@Test
	public void aResourceIsServedFromTheClassPath() throws Exception {
		// hello.txt must be on the test class path with exactly this one line.
		assertEquals("A class-path resource served by ResourceResponseProcessor\n", get("GET", "/resource/hello.txt")[2]);
		// a binary resource comes byte for byte
		URLConnection c = new URL("http://localhost:" + port + "/resource/ResourceResponseProcessor.class").openConnection();
		c.setReadTimeout(5000);
		assertArrayEquals(ResourceResponseProcessor.class.getResourceAsStream("ResourceResponseProcessor.class").readAllBytes(), c.getInputStream().readAllBytes());
	}

	@Test
	public void idProviderGivesTheLinkOnGetNoBodyOnHeadAnd405Otherwise() throws Exception {
		assertTrue(get("GET", "/id")[2].contains("<link rel='openid2.provider' href='http://me/auth'>"));
		assertEquals("200", get("HEAD", "/id")[0]);
		// HEAD gives status 200 but an empty body.
		assertEquals("", get("HEAD", "/id")[2]);
		assertEquals("405", get("POST", "/id")[0]);
	}

	@Test
	public void aWebSocketPathGetsItsReceiver() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// onText asks for one more message after each one it gets, and the queue passes the text
		// to the test thread.
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/ws"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
				got.add(text.toString());
				w.request(1);
				return null;
			}
		}).get();
		ws.sendText("hi", true).get();
		assertEquals("echo hi", got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aProcessorAtTheRootGetsTheBaseURIAndItsCookieUnloggedAndAnErrorWithNoMessageIsA500() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/*", c -> new Probe());
		int p;
		try (ServerSocket s = new ServerSocket(0)) {
			p = s.getLocalPort();
		}
		GrizzlyTDAServer probed = new GrizzlyTDAServer(p);
		probed.httpMappingTree(tree);
		probed.start();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			HttpClient client = HttpClient.newHttpClient();
			// System.out is swapped only around the request to catch the server's log. The log
			// must name the cookie sid but never show its value.
			System.setOut(new PrintStream(log, true));
			HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + p + "/")).header("Cookie", "sid=tok3n").build(), HttpResponse.BodyHandlers.ofString());
			System.setOut(out);
			// The base URI has scheme, host and port but no trailing slash.
			assertEquals("http://localhost:" + p + " tok3n", r.body());
			assertTrue(log.toString().contains("setting cookie sid") && !log.toString().contains("tok3n"));
			r = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + p + "/")).build(), HttpResponse.BodyHandlers.ofString());
			// Without the cookie, Probe throws an IllegalStateException with no message. The
			// server answers 500, and the body holds only the exception's class name.
			assertEquals("500 java.lang.IllegalStateException", r.statusCode() + " " + r.body());
		} finally {
			// Restored again here in case the request threw before the earlier restore.
			System.setOut(out);
			probed.stop();
		}
	}

	/**
	 * If the writer never saw the error it would block forever, so the timeout turns that into a
	 * failure.
	 */
	@Test(timeout = 5000)
	public void aWriterWaitingForTheResponderSeesItsStreamError() throws Exception {
		BackwardsCompatibleBlockingWriter w = new BackwardsCompatibleBlockingWriter(new MemoryResponder() {
			@Override
			public boolean write(char[] cbuf, int off, int len, ResponseReadyContinuation rr) {
				new Thread(() -> rr.streamError(new IOException("gone"))).start();
				return false;
			}
		});
		try {
			w.write("text");
			throw new AssertionError("no error");
		} catch (IOException ex) {
			assertEquals("gone", ex.getCause().getMessage());
		}
	}

	public static class Probe implements RequestProcessor, NeedBaseURI, CookieAware {
		/**
		 * The server sets both through baseUri and cookie before it calls process.
		 */
		private String base, sid;

		@Override
		public void baseUri(String uri) {
			base = uri;
		}

		@Override
		public String[] cookiesWanted() {
			// Only the sid cookie is asked for, so only it reaches cookie.
			return new String[] { "sid" };
		}

		@Override
		public void cookie(String name, String value) {
			sid = value;
		}

		@Override
		public void process(Responder r) throws Exception {
			if (sid == null)
				throw new IllegalStateException();
			r.write(base + " " + sid, null);
			r.done();
		}
	}

	public static class Echo implements WSReceiver {
		@Override
		public void open(WSResponder r) {
		}

		@Override
		public void onText(WSResponder r, String msg) {
			// The reply goes back over the same socket, so "hi" gives "echo hi".
			r.send("echo " + msg);
		}

		@Override
		public void error() {
		}

		@Override
		public void close(WSResponder r) {
		}
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** status, content type and body */
	private static String[] get(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		int status = c.getResponseCode();
		// For a status of 400 or more the body is on the error stream, which can be null; a null
		// stream gives an empty body.
		InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
		String body = is == null ? "" : new String(FileUtils.readAllStream(is), StandardCharsets.UTF_8);
		return new String[] { Integer.toString(status), c.getContentType(), body };
	}
}
