/*
 * Turns one named configuration entry into a plan for calling a public constructor, and later runs
 * that plan. The constructor consumes the entry's map. It resolves class and keeps the
 * constructors whose every parameter is covered by @Param or is a TDAConfiguration. Of those it
 * picks the one whose @Param names match the remaining keys exactly, then builds one Extractor per
 * parameter, recording object references in refs and provideTo targets in provides. assertValidity
 * checks those extractors against items. instantiateSingleton or instantiateSeparate then extract
 * the arguments, coerce them to the parameter types and invoke the constructor.
 */
package org.rallavan.server.di;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.reflection.Reflection;

public class Instantiator implements Instantiatable {
	/**
	 * Pairs an extractor for a provideTo store object with the name of the method that receives
	 * each separately created instance.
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
	 * Object references named by constructor parameters, ordered and deduplicated by referenced
	 * name through ReferenceExtractor.compareTo.
	 */
	private final Set<ReferenceExtractor> refs = new TreeSet<>();
	/**
	 * Extractors in parameter order; instantiateCommon feeds entry i to argument i of ctor.
	 */
	private final ArrayList<Extractor> args;
	private final Class<?> clz;
	private final Constructor<?> ctor;
	/**
	 * Set only by instantiateSingleton and null until that succeeds, which hasInstance and
	 * getInstance test.
	 */
	private Object instance;
	private final List<ProvidesInstance> provides = new ArrayList<ProvidesInstance>();

	public Instantiator(String name, Map<String, Object> config) {
		// Uses the label args in place of a file name for logging, no items, and an error handler
		// that throws each reported error as a RuntimeException, so the first problem aborts
		// construction.
		this("args", name, config, null, (e)-> { throw new RuntimeException(e); });
	}

	public Instantiator(String file, String name, Map<String, Object> config, Map<String, Object> items, ErrorHandler eh) {
		this.name = name;
		// config is changed in place: class, each consumed parameter and provideTo are removed, so
		// whatever remains at the end is reported as unused.
		if (!config.containsKey("class"))
			throw new RuntimeException("Must specify 'class'");
		String clzName = (String) config.get("class");
		config.remove("class");
		logger.info("  defining " + name + " from " + file + " of class " + clzName + " with " + config);
		try {
			// The class name may itself be a %%format%% or a %constant% resolved from items; the
			// %% test comes first because a %% string also starts with %.
			if (clzName.startsWith("%%"))
				clzName = (String) new ConstantFormatter(clzName).extract(items);
			else if (clzName.startsWith("%"))
				clzName = (String) new ConstantExtractor(clzName).extract(items);
			try {
				clz = Class.forName(clzName);
			} catch (ClassNotFoundException ex) {
				eh.error("Cannot create " + name + ": " + clzName + " does not exist");
				// The outer catch rethrows IgnoreException unchanged, so this error is reported
				// once and not again as a wrapped exception.
				throw new IgnoreException();
			}
			List<Constructor<?>> ctors = findMatchingCtors(name, clz, eh);
			logger.debug("  found DI constructors " + ctors);
			// bestMatchingCtor throws ConfigException unless exactly one candidate fits config;
			// the outer catch reports and wraps it.
			this.ctor = bestMatchingCtor(ctors, config); 
			logger.debug("  chose constructor " + ctor);
			Class<?>[] parameterTypes = ctor.getParameterTypes();
			Annotation[][] anns = ctor.getParameterAnnotations();
			args = new ArrayList<>();
			for (int i=0;i<parameterTypes.length;i++) {
				Class<?> pt = parameterTypes[i];
				Annotation[] ann = anns[i];
				String param = null;
				for (Annotation a : ann) {
					if (a instanceof Param)
						param = ((Param)a).value();
				}
				// Without @Param, only a TDAConfiguration parameter gets an extractor, a
				// ConfigExtractor; any other is reported and gets none.
				if (param == null) {
					if (TDAConfiguration.class.isAssignableFrom(pt))
						args.add(new ConfigExtractor());
					else
						eh.error("Trying to create " + name + ": constructor for " + clz +" " + ctor + " missing @Param annotation(s)");
				} else if ("instantiatableName".equals(param) && pt==String.class)
					args.add(new InternalExtractor(name));
				else {
					// A missing key is only reported; the lookup below then yields null, which
					// ends up wrapped in a ValueExtractor.
					if (!config.containsKey(param))
						eh.error("Defining " + name + ": there is no definition for parameter " + param);
					logger.debug("  will pull " + param + " from item " + config.get(param));
					Object ref = config.get(param);
					Extractor extr;
					// Primitives, Integer and String read a string by its prefix: %% formats, %
					// constants, $ properties, a leading _ is refused as an object reference, and
					// anything else is a literal. Example: "%port%" becomes a ConstantExtractor
					// for item port.
					if (pt == Integer.class || pt == String.class || pt.isPrimitive()) {
						if (ref instanceof String) {
							String refStr = (String)ref;
							if (refStr.startsWith("%%"))
								extr = new ConstantFormatter(refStr);
							else if (refStr.startsWith("%"))
								extr = new ConstantExtractor(refStr);
							else if (refStr.startsWith("$"))
								extr = new PropertyExtractor(refStr);
							else if (refStr.startsWith("_")) {
								eh.error(name + "." + param + " cannot be an object reference: " + ref);
								config.remove(param);
								// Removing the key keeps it out of the unused-parameter report
								// before moving on to the next parameter.
								continue;
							} else
								extr = new ValueExtractor(ref);
						} else
							extr = new ValueExtractor(ref);
					} else if (ref instanceof String) {
						try {
							extr = new ReferenceExtractor((String) ref);
							refs.add((ReferenceExtractor) extr);
						} catch (Exception ex) {
							eh.error("Defining " + name + ": reference parameter " + param + " " + ex.getMessage());
							continue;
						}
					} else
						extr = new ValueExtractor(ref);
					args.add(extr);
					config.remove(param);
				}
			}
			// provideTo may be one object or an array of objects, each with store and method
			// fields; removing it also keeps it out of the unused report.
			if (config.containsKey("provideTo")) {
				Object provideValue = config.remove("provideTo");
				if (provideValue instanceof JSONArray) {
					JSONArray provideArray = (JSONArray)provideValue;
					for (int i = 0; i < provideArray.length(); i++) {
						JSONObject provideTo = provideArray.getJSONObject(i);
						doProvide(name, eh, provideTo);
					}
				} else {
					JSONObject provideTo = (JSONObject)provideValue;
					doProvide(name, eh, provideTo);
				}
			}
			if (!config.isEmpty())
				eh.error("Unused config parameters in " + name + ": " + config.keySet());
		} catch (IgnoreException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure is reported to the handler and then rethrown wrapped.
			eh.error(ex.toString());
			throw WrappedException.wrap(ex);
		}
	}

	/**
	 * store must be written _name_; a malformed store is reported and that target is skipped,
	 * while the rest of the definition stays in place.
	 */
	private void doProvide(String name, ErrorHandler eh, JSONObject provideTo) throws JSONException {
		String store = provideTo.getString("store");
		String meth = provideTo.getString("method");
		logger.debug("Will provide " + name + " to " + store + "." + meth);
		try {
			Extractor extr = new ReferenceExtractor(store);
			provides.add(new ProvidesInstance(extr, meth));
		} catch (Exception ex) {
			eh.error("Defining " + name + ": no object " + store + " " + ex.getMessage());
		}
	}

	private static List<Constructor<?>> findMatchingCtors(String name, Class<?> clz, ErrorHandler eh) {
		Constructor<?>[] ctors = clz.getConstructors();
		if (ctors == null || ctors.length == 0)
			throw new RuntimeException("There are no constructors in " + clz);
		List<Constructor<?>> ret = new ArrayList<>();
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
				// Once any parameter lacks a source the flag stays false; a constructor with no
				// parameters passes because the loop never runs.
				haveParamOnAll &= haveParam;
			}
			if (haveParamOnAll)
				ret.add(ctor);
		}
		if (ret.isEmpty()) {
			eh.error(name + ": none of the constructors for " + clz + " has @Param annotations on all parameters");
			throw new IgnoreException();
		}
		return ret;
	}

	/**
	 * An empty or ambiguous match throws ConfigException naming the config keys, and takes the
	 * class name from the first candidate, which findMatchingCtors ensures exists.
	 */
	private Constructor<?> bestMatchingCtor(List<Constructor<?>> ctors, Map<String, Object> config) {
		List<Constructor<?>> matching = new ArrayList<Constructor<?>>();
		for (Constructor<?> candidate : ctors) {
			logger.debug("Looking at " + candidate + " with " + config.keySet());
			if (ctorMatch(candidate, config))
				matching.add(candidate);
		}
		if (matching.size() == 1)
			return matching.get(0);
		else if (matching.isEmpty())
			throw new ConfigException("None of the constructors for " + ctors.get(0).getName() + " has params for " + config.keySet());
		else
			throw new ConfigException("Multiple constructors for " + ctors.get(0).getName() + " have params for " + config.keySet() + ": " + matching);
	}

	private boolean ctorMatch(Constructor<?> candidate, Map<String, Object> config) {
		Set<String> have = new TreeSet<String>(config.keySet());
		Annotation[][] anns = candidate.getParameterAnnotations();
		boolean missing = false;
		for (Annotation[] paramAnns : anns) {
			for (Annotation ann : paramAnns) {
				if (ann.annotationType() == Param.class) {
					String key = ((Param)ann).value();
					// instantiatableName is filled from the definition's own name, so it needs no
					// config key.
					if (key.equals("instantiatableName"))
						continue;
					if (config.containsKey(key))
						have.remove(key);
					else {
						logger.info("  cannot use " + candidate + ": there is no config field for " + key);
						missing = true;
					}
				}
			}
		}
		have.remove("provideTo");
		logger.debug("  have = " + have + " missing = " + missing);
		if (missing || !have.isEmpty())
			return false;
		else
			return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean willBeA(Class<?> parent, Map<String, Object> items) {
		// Answers from the resolved class alone, so no instance is needed and items is not
		// consulted.
		return parent.isAssignableFrom(clz);
	}

	@Override
	public Set<ReferenceExtractor> getReferences() {
		// Returns the field itself, so callers see later additions.
		return refs;
	}

	@Override
	public void assertValidity(Map<String, Object> items, ErrorHandler eh) {
		// Every argument is checked and each problem is reported, rather than stopping at the
		// first.
		for (Extractor e : args) {
			String err = e.assertValidity(items);
			if (err != null) 
				eh.error("In " + name + ", " + err);
		}
	}

	@Override
	public void instantiateSingleton(Map<String, Object> items) throws Throwable {
		// Repeated calls after a success do nothing, so one shared instance is built; provideMe is
		// not called on this path.
		if (instance != null)
			return;
		try {
			instance = instantiateCommon(items);
			logger.info("Instance for " + name + " is " + instance);
		} catch (Throwable t) {
			logger.info("creating " + name + " threw", t);
			throw t;
		}
	}

	@Override
	public <T> T instantiateSeparate(Map<String, Object> items) {
		try {
			T ret = instantiateCommon(items);
			provideMe(ret, items);
			return ret;
		} catch (Throwable ex) {
			logger.info("Could not create " + name + " with " + items, ex);
			return null;
		}
	}

	/**
	 * Extracts each argument in parameter order, adapts it to the constructor's parameter type,
	 * and calls the constructor only when no argument failed; a constructor exception surfaces as
	 * its cause, not as InvocationTargetException.
	 */
	private <T> T instantiateCommon(Map<String, Object> items) throws Throwable {
		logger.info("Instantiating " + name);
		logger.debug("Using " + items);
		String error = null;
		Object[] arr = new Object[args.size()];
		for (int i=0;i<args.size();i++) {
			Extractor arg = args.get(i);
			Object v = arg.extract(items);
			// A JSONArray argument has its %...% strings replaced in place; an earlier error
			// message is not overwritten here.
			if (v instanceof JSONArray) {
				String tmp = replaceStrings(items, (JSONArray) v);
				error = error != null? error : tmp;
			}
			arr[i] = v;
			logger.debug("  with " + arg + " as " + arr[i]);
			// Both JSON null sentinels become a Java null argument.
			if (arr[i] == JSONObject.NULL || arr[i] == JSONObject.EXPLICIT_NULL)
				arr[i] = null;
			else if (arr[i] != null) {
				Class<?> pt = ctor.getParameterTypes()[i];
				// isInstance is false for every primitive type, so primitive parameters fall
				// through to the boxed-type checks below.
				if (pt.isInstance(arr[i]))
					continue;
				if (pt.isPrimitive()) {
					// Accepted boxes are unwrapped and widened by Constructor.newInstance: int
					// from Integer, long from Long or Integer, boolean from Boolean. Example: an
					// Integer 30 fills a long parameter as 30L.
					if (pt == int.class && Integer.class.isInstance(arr[i]))
						;
					else if (pt == long.class && Long.class.isInstance(arr[i]))
						;
					else if (pt == long.class && Integer.class.isInstance(arr[i]))
						;
					else if (pt == boolean.class && Boolean.class.isInstance(arr[i]))
						;
					else {
						// error keeps the latest message, and the loop goes on so every mismatch
						// is logged before the throw below.
						error = "Cannot assign arg " + i + " of " + name + " from " + arg + ": " + pt + " <- " + arr[i].getClass();
						logger.error(error);
					}
				} else if (pt.isAssignableFrom(File.class) && String.class.isInstance(arr[i])) {
					arr[i] = new File((String)arr[i]);
				} else {
					error = "Cannot assign arg " + i + " of " + name + " from " + arg + ": " + pt + " <- " + arr[i].getClass();
					logger.error(error);
				}
			}
		}
		if (error != null)
			throw new ConfigException(error);
		try {
			@SuppressWarnings("unchecked")
			T tmp = (T) ctor.newInstance(arr);
			// An InstantiatorFactory is not itself the result: the product of its create() is
			// returned instead, on both the singleton and separate paths.
			if (tmp instanceof InstantiatorFactory) {
				@SuppressWarnings("unchecked")
				T tmp2 = (T) ((InstantiatorFactory)tmp).create();
				tmp = tmp2;
			}
			return tmp;
		} catch (InvocationTargetException ex) {
			logger.info("Error creating " + name, ex.getCause());
			throw ex.getCause();
		}
	}

	@Override
	public void provideMe(Object inst, Map<String, Object> items) {
		// Each target is looked up afresh from items and its method is called by reflection with
		// the instance; a ConfigException is logged and that target skipped, and other exceptions
		// propagate.
		for (ProvidesInstance pi : provides) {
			logger.info("Providing " + this + " to " + pi.extr + "." + pi.method);
			try {
				Object provideTo = pi.extr.extract(items);
				Reflection.call(provideTo, pi.method, inst);
			} catch (ConfigException ex) {
				logger.error("Could not provide to " + pi.extr + " because it is not configured");
			}
		}
	}

	/**
	 * Walks a JSON array and the arrays and objects nested in it, replacing in place each string
	 * that starts and ends with %. Problems from all levels are concatenated, and a null result
	 * means none.
	 */
	private String replaceStrings(Map<String, Object> items, JSONArray arr) throws JSONException {
		StringBuilder error = new StringBuilder();
		for (int i=0;i<arr.length();i++) {
			Object element = arr.get(i);
			if (element instanceof String) {
				String s = (String)element;
				if (!s.startsWith("%") || !s.endsWith("%"))
					continue;
				// A failed lookup stores null at this position and adds its message to error.
				arr.put(i, extract(items, s, error));
			} else if (element instanceof JSONArray) {
				String tmp = replaceStrings(items, (JSONArray)element);
				error.append(tmp!=null?tmp:"");
			} else if (element instanceof JSONObject) {
				String tmp = replaceStrings(items, (JSONObject)element);
				error.append(tmp!=null?tmp:"");
			}
		}			
		return error.length() == 0?null:error.toString();
	}

	/**
	 * Same walk as the array form, over the values of each key.
	 */
	private String replaceStrings(Map<String, Object> items, JSONObject obj) throws JSONException {
		StringBuilder error = new StringBuilder();
		@SuppressWarnings("unchecked")
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String fld = it.next();
			Object value = obj.get(fld);
			if (value instanceof String) {
				String s = (String)value;
				if (!s.startsWith("%") || !s.endsWith("%"))
					continue;
				obj.put(fld, extract(items, s, error));
			} else if (value instanceof JSONArray) {
				String tmp = replaceStrings(items, (JSONArray)value);
				error.append(tmp!=null?tmp:"");
			} else if (value instanceof JSONObject) {
				String tmp = replaceStrings(items, (JSONObject)value);
				error.append(tmp!=null?tmp:"");
			} else
				continue;
		}
		return error.length() == 0?null:error.toString();
	}

	/**
	 * Validity is checked before extraction, so a bad name becomes an error line ending in a
	 * newline and a null value rather than an exception from extract.
	 */
	private Object extract(Map<String, Object> items, String s, StringBuilder error) {
		Extractor extractor;
		if (s.startsWith("%%"))
			extractor = new ConstantFormatter(s);
		else if (s.startsWith("%"))
			extractor = new ConstantExtractor(s);
		else {
			return s;
		}
		
		String err = extractor.assertValidity(items);
		if (err != null) {
			error.append(err + "\n");
			return null;
		} else {
			return extractor.extract(items);
		}
	}

	@Override
	public boolean hasInstance() {
		return instance != null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInstance() {
		// Only instantiateSingleton sets instance, so asking before it succeeds throws
		// ConfigCascadeException.
		if (instance == null)
			throw new ConfigCascadeException("No instance created for " + name);
		return (T) instance;
	}

	@Override
	public String toString() {
		return "Instantiator[" + name + ":" + clz + "]";
	}
	
}
