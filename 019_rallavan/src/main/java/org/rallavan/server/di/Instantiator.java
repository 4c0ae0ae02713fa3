/*
 * Builds one object by reflection from a configuration map. The constructor reads "class", picks a
 * public constructor and turns each of its parameters into an Extractor. It removes each config
 * key it uses, so any keys left over can be reported. instantiateSingleton or instantiateSeparate
 * later resolve those extractors against an items map, coerce the values, call the constructor and
 * may pass the result to another object's method. getInstance returns only what
 * instantiateSingleton stored.
 */
package org.rallavan.server.di;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.reflection.Reflection;

public class Instantiator implements Instantiatable {

	/**
	 * Built from the "provideTo" entry: extr locates the receiving object among the items, and
	 * method names the method that receives each newly built object.
	 */
	public class ProvidesInstance {
		private final Extractor extr;
		private final String method;
		
		public ProvidesInstance(Extractor extr, String method) {
			this.extr = extr;
			this.method = method;
		}
	}

	protected final Logger logger = LoggerFactory.getLogger("DI");
	private final String name;
	/**
	 * Holds one ReferenceExtractor for each object-typed parameter given as a string, exposed
	 * through getReferences. Because it is a TreeSet, references that compare equal are kept once.
	 */
	private final Set<ReferenceExtractor> refs = new TreeSet<>();
	/**
	 * Extractors in the order of the constructor's parameters; instantiateCommon matches each one
	 * to ctor's parameter types by position.
	 */
	private final ArrayList<Extractor> args;
	private final Class<?> clz;
	private final Constructor<?> ctor;
	/**
	 * Set only by instantiateSingleton, and stays null when that build returns null.
	 */
	private Object instance;
	private ProvidesInstance provides;

	/**
	 * Passes no items and an error handler that rethrows, so the first configuration error aborts
	 * construction.
	 */
	public Instantiator(String name, Map<String, Object> config) {
		this(name, config, null, e -> {
			throw new RuntimeException(e);
		});
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Instantiator(String name, Map<String, Object> config, Map<String, Object> items, ErrorHandler eh) {
		this.name = name;
		
		if (!config.containsKey("class")) {
			throw new RuntimeException("Must specify 'class'");
		}
		String clzName = (String) config.get("class");
		// The caller's map is changed: "class" and each consumed parameter are removed, so the
		// check for unused keys sees only what nothing read.
		config.remove("class");
		logger.info("Defining object " + name + " of class " + clzName);
		
		try {
			// A class name starting with "%" is resolved through ConstantExtractor against items
			// before loading.
			if (clzName.startsWith("%")) {
				clzName = (String) new ConstantExtractor(clzName).extract(items);
			}
			try {
				clz = Class.forName(clzName);
			} catch (ClassNotFoundException ex) {
				eh.error("Cannot create " + name + ": " + clzName + " does not exist");
				// The handler already has the message, so the IgnoreException is rethrown
				// unchanged below rather than being reported again.
				throw new IgnoreException();
			}
			ctor = chooseCtor(name, clz, eh);
			logger.debug("  chose constructor " + ctor);
			Class<?>[] parameterTypes = ctor.getParameterTypes();
			Annotation[][] anns = ctor.getParameterAnnotations();
			args = new ArrayList<>();
			for (int i=0;i<parameterTypes.length;i++) {
				Class<?> pt = parameterTypes[i];
				Annotation[] p = anns[i];
				String param = null;
				for (Annotation q : p) {
					if (q instanceof Param)
						param = ((Param)q).value();
				}
				if (param == null) {
					if (TDAConfiguration.class.isAssignableFrom(pt))
						args.add(new ConfigExtractor());
					else
						eh.error("Trying to create " + name + ": constructor for " + clz + " " + ctor + " missing @Param annotation(s)");
				} else if ("instantiatableName".equals(param) && pt == String.class) {
					// A String parameter tagged "instantiatableName" receives this definition's
					// own name, not a config value.
					args.add(new InternalExtractor(name));
				} else {
					if (!config.containsKey(param))
						eh.error("Defining " + name + ": there is no definition for parameter " + param);
					logger.info("  will pull " + param + " from item " + config.get(param));
					Object ref = config.get(param);
					Extractor extr;
					// Simple types take "%" constants, "$" properties or literal values. For
					// example, {"port": "$http.port"} on an int parameter becomes a
					// PropertyExtractor. A leading "_" is rejected because it would be an object
					// reference.
					if (pt == Integer.class || pt == String.class || pt.isPrimitive()) {
						if (ref instanceof String && ((String)ref).startsWith("%")) {
							extr = new ConstantExtractor((String) ref);
						} else if (ref instanceof String && ((String)ref).startsWith("$")) {
							extr = new PropertyExtractor((String) ref);
						} else if (ref instanceof String && ((String)ref).startsWith("_")) {
							eh.error(name + "." + param + " cannot be an object reference: " + ref);
							config.remove(param);
							continue;
						} else {
							extr = new ValueExtractor(ref);
						}
					} else {
						// For any other type, a string names another defined object and is
						// recorded in refs as a dependency. A non-string value, such as a nested
						// JSON object, is passed as it is.
						if (ref instanceof String) {
							try {
								extr = new ReferenceExtractor((String) ref);
								refs.add((ReferenceExtractor)extr);
							} catch (Exception ex) {
								eh.error("Defining " + name + ": reference parameter " + param+" " + ex.getMessage());
								continue;
							}
						} else {
							extr = new ValueExtractor(ref);
						}
					}
					args.add(extr);
					config.remove(param);
				}
			}
			// Expects a JSON object with "store", which is a reference, and "method". After each
			// build, the new object is handed to store.method.
			if (config.containsKey("provideTo")) {
				JSONObject provideTo = (JSONObject) config.remove("provideTo");
				String store = provideTo.getString("store");
				try {
					Extractor extr = new ReferenceExtractor(store);
					provides = new ProvidesInstance(extr, provideTo.getString("method"));
				} catch (Exception ex) {
					eh.error("Defining " + name + ": no object " + store+" " + ex.getMessage());
				}
			}
			// Leftover keys are only reported. Construction continues unless the error handler
			// throws.
			if (!config.isEmpty()) {
				eh.error("Unused config parameters in " + name + ": " + config.keySet());
			}
		} catch (IgnoreException ex) {
			throw ex;
		} catch (Exception ex) {
			eh.error(ex.toString());
			throw WrappedException.wrap(ex);
		}
	}

	private static Constructor<?> chooseCtor(String name, Class<?> clz, ErrorHandler eh) {
		Constructor<?>[] ctors = clz.getConstructors();
		if (ctors == null || ctors.length == 0) {
			throw new RuntimeException("There are no constructors in " + clz);
		}
		for (Constructor<?> ctor : ctors) {
			Annotation[][] anns = ctor.getParameterAnnotations();
			boolean haveParamOnAll = true;
			for (int i=0;i<anns.length;i++) {
				// A TDAConfiguration needs no @Param: it is the per-request configuration.
				boolean haveParam = TDAConfiguration.class.isAssignableFrom(ctor.getParameterTypes()[i]);
				for (int j=0;j<anns[i].length;j++) {
					if (anns[i][j] instanceof Param) {
						haveParam = true;
						break;
					}
				}
				haveParamOnAll &= haveParam;
			}
			if (haveParamOnAll)
				return ctor;
		}
		eh.error(name + ": none of the constructors for " + clz + " has @Param annotations on all parameters");
		throw new IgnoreException();
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean willBeA(Class<?> parent, Map<String, Object> items) {
		return parent.isAssignableFrom(clz);
	}
	
	@Override
	public Set<ReferenceExtractor> getReferences() {
		return refs;
	}

	@Override
	public void assertValidity(Map<String, Object> items, ErrorHandler eh) {
		// Reports every extractor's error, each prefixed with the definition name, instead of
		// stopping at the first.
		for (Extractor e : args) {
			String err = e.assertValidity(items);
			if (err != null)
				eh.error("In " + name + ", " + err);
		}
	}

	@Override
	public void instantiateSingleton(Map<String, Object> items) throws Throwable {
		// A null result leaves instance null, so a later call tries again.
		if (instance == null)
			instance = instantiateCommon(items);
	}
	
	@Override
	public <T> T instantiateSeparate(Map<String, Object> items) {
		try {
			return instantiateCommon(items);
		} catch (Throwable ex) {
			logger.error("Could not create " + name + " with " + items, ex);
			return null;
		}
	}
	
	private <T> T instantiateCommon(Map<String, Object> items) throws Throwable {
		logger.debug("Instantiating " + name);
		logger.debug("Using " + items);
		boolean error = false;
		Object[] arr = new Object[args.size()];
		for (int i=0;i<args.size();i++) {
			Extractor ai = args.get(i);
			Object v = ai.extract(items);
			arr[i] = v;
			logger.debug("  with " + ai + " as " + arr[i]);
			// JSON null markers become Java null. Nulls, values already of the parameter type, and
			// Integers for primitive parameters pass unchanged. A String for a parameter that
			// accepts File becomes a File, so "data.txt" becomes new File("data.txt"). Any other
			// mismatch is logged, and the loop goes on so that every mismatch is logged before
			// null is returned.
			if (arr[i] == JSONObject.NULL || arr[i] == JSONObject.EXPLICIT_NULL)
				arr[i] = null;
			else if (arr[i] == null || ctor.getParameterTypes()[i].isInstance(arr[i]) || (ctor.getParameterTypes()[i].isPrimitive() && Integer.class.isInstance(arr[i])))
				;
			else if (ctor.getParameterTypes()[i].isAssignableFrom(File.class) && String.class.isInstance(arr[i]))
				arr[i] = new File((String)arr[i]);
			else {
				logger.error("Cannot assign arg " + i + " of " + name + " from " + ai + ": " + ctor.getParameterTypes()[i] + " <- " + arr[i].getClass());
				error = true;
			}
		}
		if (error)
			return null;
		try {
			@SuppressWarnings("unchecked")
			T tmp = (T) ctor.newInstance(arr);
			// A built InstantiatorFactory is replaced by what its create() returns, so both the
			// caller and provideTo get the product.
			if (tmp instanceof InstantiatorFactory) {
				@SuppressWarnings("unchecked")
				T tmp2 = (T) ((InstantiatorFactory)tmp).create();
				tmp = tmp2;
			}
			if (provides != null) {
				Object provideTo = provides.extr.extract(items);
				Reflection.call(provideTo, provides.method, tmp);
			}
			return tmp;
		} catch (InvocationTargetException ex) {
			// Unwraps the reflection wrapper so callers see the constructor's own exception.
			throw ex.getCause();
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getInstance() {
		if (instance != null)
			return (T) instance;
		throw new NullPointerException("No instance created for " + name);
	}
	
	@Override
	public String toString() {
		return "Instantiator[" + name + ":" + clz + "]";
	}
}
