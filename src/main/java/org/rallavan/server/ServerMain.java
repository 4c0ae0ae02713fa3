package org.rallavan.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.utils.FileUtils;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.ErrorHandler;
import org.rallavan.server.di.IgnoreException;
import org.rallavan.server.di.Instantiatable;
import org.rallavan.server.di.Instantiator;
import org.rallavan.server.di.ReferenceExtractor;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.WSProcessor;

/**
 * Starts the server from a JSON config: "port"; "constants" (for %name% and %%format%%);
 * "files" (name to a File, relative to the config's folder, for _name_ references); "objects"
 * (name to a definition: "class" and its @Param names); and "paths" (path to a handler defined
 * the same way; WSProcessors go to the WebSocket tree, the rest to the HTTP tree).
 */
public class ServerMain {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: ServerMain <config.json>");
			System.exit(1);
		}
		GrizzlyTDAServer server = start(new File(args[0]), msg -> System.err.println(msg));
		if (server == null)
			System.exit(1);
		Thread.currentThread().join();
	}

	/**
	 * Every error goes to report; if there is any, the server is not started and null is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static GrizzlyTDAServer start(File file, ErrorHandler report) throws Exception {
		List<String> errors = new ArrayList<>();
		ErrorHandler eh = msg -> { errors.add(msg); report.error(msg); };
		JSONObject config;
		int port;
		try {
			config = new JSONObject(FileUtils.readFile(file));
			port = config.getInt("port");
		} catch (Exception ex) {
			eh.error("Cannot read " + file + ": " + ex.getMessage());
			return null;
		}
		Map<String, Object> items = asMap(config.optJSONObject("constants"));
		for (Map.Entry<String, Object> e : asMap(config.optJSONObject("files")).entrySet()) {
			File f = new File((String) e.getValue());
			items.put(e.getKey(), f.isAbsolute() ? f : new File(file.getAbsoluteFile().getParentFile(), f.getPath()));
		}
		List<Instantiatable> objects = new ArrayList<>();
		for (Map.Entry<String, Object> e : asMap(config.optJSONObject("objects")).entrySet()) {
			Instantiator inst = define(file, e.getKey(), e.getValue(), items, eh);
			if (inst != null) {
				items.put(e.getKey(), inst);
				objects.add(inst);
			}
		}
		PathTree<RequestProcessor> http = new SimplePathTree<>();
		PathTree<WSProcessor> ws = new SimplePathTree<>();
		for (Map.Entry<String, Object> e : asMap(config.optJSONObject("paths")).entrySet()) {
			Instantiator inst = define(file, e.getKey(), e.getValue(), items, eh);
			if (inst == null)
				continue;
			inst.assertValidity(items, eh);
			DehydratedHandler dh = new DehydratedHandler(inst, items);
			try {
				(dh.isWS() ? (PathTree) ws : http).add(e.getKey(), dh);
			} catch (RuntimeException ex) {
				eh.error("Cannot add path " + e.getKey() + ": " + ex.getMessage());
			}
		}
		for (Instantiatable inst : objects)
			inst.assertValidity(items, eh);
		if (errors.isEmpty()) {
			Set<String> making = new HashSet<>();
			for (Instantiatable inst : objects)
				instantiate(inst, items, making, eh);
		}
		if (!errors.isEmpty())
			return null;
		GrizzlyTDAServer server = new GrizzlyTDAServer(port);
		server.httpMappingTree(http);
		server.wsMappingTree(new GrizzlyTDAWebSocketHandler(), ws, (t, r) -> t.addReceiver(r));
		server.start();
		return server;
	}

	private static Instantiator define(File file, String name, Object def, Map<String, Object> items, ErrorHandler eh) {
		try {
			return new Instantiator(file.getName(), name, asMap((JSONObject) def), items, eh);
		} catch (IgnoreException | WrappedException ex) {
			// already reported
			return null;
		} catch (Exception ex) {
			eh.error("Cannot define " + name + ": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Objects are created after the objects they refer to.
	 */
	private static void instantiate(Instantiatable inst, Map<String, Object> items, Set<String> making, ErrorHandler eh) {
		if (!making.add(inst.getName()))
			return;
		for (ReferenceExtractor ref : inst.getReferences()) {
			// a name that holds another reference is followed to the object it ends at
			Object o = ReferenceExtractor.follow(items, items.get(ref.actualName()));
			if (o instanceof Instantiatable)
				instantiate((Instantiatable) o, items, making, eh);
		}
		try {
			inst.instantiateSingleton(items);
		} catch (Throwable t) {
			eh.error("Cannot create " + inst.getName() + ": " + t);
		}
	}

	private static Map<String, Object> asMap(JSONObject obj) throws JSONException {
		Map<String, Object> ret = new TreeMap<>();
		if (obj != null) {
			for (Iterator<?> it = obj.keys(); it.hasNext(); ) {
				String k = (String) it.next();
				ret.put(k, obj.get(k));
			}
		}
		return ret;
	}
}
