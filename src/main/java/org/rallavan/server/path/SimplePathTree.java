package org.rallavan.server.path;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.di.MakeAHandler;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.TDAConfiguration;

public class SimplePathTree<T> implements PathTree<T> {
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	/**
	 * Used only when a lookup arrives with a null path, meaning every segment was consumed at the
	 * level above.
	 */
	private MakeAHandler<T> terminatesHereHandler;
	/**
	 * Values are either a MakeAHandler for a path that ends at this segment or a nested PathTree
	 * for longer paths.
	 */
	private Map<String, Object> handlers;
	private String defVar;
	private PathTree<T> defTree;
	private MakeAHandler<T> everythingElseHandler;
	
	public SimplePathTree() {
		this.handlers = new HashMap<>();
		this.terminatesHereHandler = null;
	}

	@Override
	public boolean isEmpty() {
		// A level holding only a terminating handler counts as empty.
		return handlers.isEmpty() && defTree == null && everythingElseHandler == null;
	}

	@Override
	public void add(String path, MakeAHandler<T> handler) {
		if (path == null) {
			if (terminatesHereHandler != null)
				throw new RuntimeException("Duplicate path");
			terminatesHereHandler = handler;
			return;
		}
		String rem = null;
		Object store = handler;
		// The search starts at index 1 to skip the leading slash, so "/a/b/c" splits into "/a" and
		// "/b/c". Keys keep their slash.
		int idx = path.indexOf('/', 1);
		if (idx != -1) {
			rem = path.substring(idx);
			path = path.substring(0, idx);
		}

		if (path.startsWith("/*")) {
			if (rem != null) 
				throw new PathConflictException("Cannot specify " + rem + " after /*");

			if (defVar != null || defTree != null)
				throw new PathConflictException("Cannot specify /{} and /* for path");
			if (everythingElseHandler != null)
				throw new PathConflictException("Cannot specify /* multiple times for same base path");
			everythingElseHandler = handler;
		} else if (path.startsWith("/{")) {
			if (everythingElseHandler != null)
				throw new PathConflictException("Cannot specify /{} and /* for same base path");
			// For "/{id}" this gives "id". Every variable route at this level shares one subtree,
			// and the last name added wins.
			defVar = path.substring(2, path.length()-1);
			if (defTree == null)
				defTree = new SimplePathTree<T>();
			defTree.add(rem, handler);
		} else {
			store = handlers.get(path);
			PathTree<T> sub = null;
			// Example: add("/a", h1) then add("/a/b", h2) finds h1 under "/a", replaces it with a
			// subtree where h1 terminates and "/b" maps to h2.
			if (rem != null) {
				if (store == null) {
					sub = new SimplePathTree<>();
					handlers.put(path, sub);
				} else if (store instanceof PathTree) {
					sub = (PathTree<T>) store;
				} else {
					// an existing direct handler moves down to terminate the new subtree
					MakeAHandler<T> h = (MakeAHandler<T>) store;
					sub = new SimplePathTree<T>();
					sub.add(null, h);
					handlers.put(path, sub);
				}
				sub.add(rem, handler);
			} else {
				// No remainder, which means that we set store to the actual handler ...
				if (store == null) {
					handlers.put(path, handler);
				} else if (store instanceof PathTree) {
					PathTree<T> x = (PathTree<T>) store;
					// The subtree's own null-path check rejects a second exact handler for this
					// path.
					x.add(null, handler);
				} else {
					throw new PathConflictException("Cannot specify the exact path " + path + " multiple times");
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public T makeHandler(TDAConfiguration config, String path) throws Exception {
		// A null path means every segment has been consumed.
		if (path == null) {
			if (terminatesHereHandler == null)
				throw new PathResolutionException("There is no handler for the terminated path");
			else 
				return terminatesHereHandler.instantiate(config);
		}
		String rem = null;
		int idx = path.indexOf('/', 1);
		if (idx != -1) {
			rem = path.substring(idx);
			path = path.substring(0, idx);
		}
		// For routes "/users" and "/{id}", "/users" resolves literally and "/7" falls through to
		// the variable subtree.
		if (handlers.containsKey(path)) {
			Object obj = handlers.get(path);
			if (obj instanceof MakeAHandler) {
				// A direct factory accepts no further segments, so "/a/b" fails when "/a" maps
				// straight to a handler.
				if (rem != null)
					throw new PathResolutionException("cannot handle " + rem + " after " + path);
				MakeAHandler<T> dh = (MakeAHandler<T>) obj;
				return dh.instantiate(config);
			} else {
				PathTree<T> pt = (PathTree<T>)obj;
				return pt.makeHandler(config, rem);
			}
		}
		// When rem is null, the subtree answers with its terminating handler.
		if (defTree != null)
			return defTree.makeHandler(config, rem);
		// The catch-all ignores any remaining segments.
		if (everythingElseHandler != null)
			return everythingElseHandler.instantiate(config);
		else
			throw new PathResolutionException("There is no handler for " + path); 
	}

	@SuppressWarnings("unchecked")
	public T makeUniqueHandler(TDAConfiguration config) throws Exception {
		// Resolves with no path, and only when each level has exactly one route.
		if (terminatesHereHandler != null) {
			if (!handlers.isEmpty())
				throw new NoHandlerException("terminatesHere = " + terminatesHereHandler + " and we have " + handlers.size() + " handlers");
			return terminatesHereHandler.instantiate(config);
		}
		// Reached only without a terminating handler; the single route may be a factory or a
		// subtree to descend into.
		if (handlers.size() == 1) {
			Object obj = handlers.values().iterator().next();
			// It CAN be directly a handler, if that's the only handler for the path
			if (obj instanceof MakeAHandler) {
				MakeAHandler<T> dh = (MakeAHandler<T>) obj;
				return dh.instantiate(config);
			} else {
				PathTree<T> pt = (PathTree<T>)obj;
				return pt.makeUniqueHandler(config);
			}
		}
		if (handlers.isEmpty() && defTree != null)
			return defTree.makeUniqueHandler(config);
		// TODO: could look at everythingElseHandler too
		throw new NoHandlerException("no handler could be found");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void populate(RequestPathParameters instance, String path) {
		if (path == null)
			return;
		String rem = null;
		int idx = path.indexOf('/', 1);
		if (idx != -1) {
			rem = path.substring(idx);
			path = path.substring(0, idx);
		}
		// Example for route "/users/{id}" and path "/users/42": the top level finds "/users" and
		// recurses with "/42", which is not a literal there, so "id" gets "42".
		if (!handlers.containsKey(path) && defVar != null) {
			logger.debug("offering " + path.substring(1) + " for var " + defVar);
			// "/42" is offered as "42", without its slash.
			instance.stringValue(defVar, path.substring(1), ParameterSource.PATH);
		} else 
		if (rem == null && !handlers.containsKey(path) && everythingElseHandler != null) {
			// On the last segment the catch-all value keeps its slash, so "/x" is offered as "/x".
			instance.stringValue("*", path, ParameterSource.PATH);
		}
		// A segment that matched the variable has no map entry, so the walk continues in defTree.
		if (rem != null) {
			Object rec = handlers.get(path);
			if (rec instanceof PathTree) {
				PathTree<T> nested = (PathTree<T>) rec;
				nested.populate(instance, rem);
			} else if (defTree != null)
				defTree.populate(instance, rem);
			else if (everythingElseHandler != null) {
				// The catch-all receives the whole rest of the path, so "/x" with rem "/y" is
				// offered as "/x/y".
				instance.stringValue("*", path + rem, ParameterSource.PATH);
			}
		}
	}

	@Override
	public String toString() {
		return "SPT[" + handlers + "]";
	}
}
