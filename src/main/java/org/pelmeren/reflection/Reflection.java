/*
 * call and callStatic both go through invoke, and create searches the public constructors. All
 * three use matches to take the first member whose parameter count and types accept the arguments.
 * The first match wins, with no ranking among overloads. Every failure leaves as a
 * WrappedException.
 */
package org.pelmeren.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.pelmeren.exceptions.WrappedException;

/**
 * Finds a method or constructor by name and by the arguments given, and calls it. Every failure
 * is wrapped; an exception from the called code is unwrapped first.
 */
public class Reflection {
	public static Object call(Object target, String method, Object... args) {
		return invoke(target.getClass(), target, method, args);
	}

	public static Object callStatic(Class<?> clz, String method, Object... args) {
		return invoke(clz, null, method, args);
	}

	public static Object create(ClassLoader loader, String clzName, Object... args) {
		try {
			Class<?> clz = Class.forName(clzName, true, loader);
			for (Constructor<?> c : clz.getConstructors())
				if (matches(c, args))
					return c.newInstance(args);
			throw new NoSuchMethodException("no constructor of " + clzName + " for the arguments given");
		} catch (Throwable t) {
			throw WrappedException.wrap(t);
		}
	}

	private static Object invoke(Class<?> clz, Object target, String method, Object[] args) {
		try {
			for (Class<?> c = clz; c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					// A method qualifies only when its static-ness fits the target: with a target
					// only instance methods match, and with null only static ones.
					if (!m.getName().equals(method) || (target == null) != Modifier.isStatic(m.getModifiers()) || !matches(m, args))
						continue;
					// This lets private and protected declared methods be called as well as public
					// ones.
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
			// The fallback over getMethods also sees public methods inherited from interfaces,
			// which the superclass walk skips, and it does not check static-ness.
			for (Method m : clz.getMethods())
				if (m.getName().equals(method) && matches(m, args))
					return m.invoke(target, args);
			throw new NoSuchMethodException("no method " + method + " on " + clz.getName() + " for the arguments given");
		} catch (Throwable t) {
			throw WrappedException.wrap(t);
		}
	}

	private static boolean matches(Executable m, Object[] args) {
		Class<?>[] types = m.getParameterTypes();
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any reference parameter but no primitive one.
			if (args[i] == null) {
				if (types[i].isPrimitive())
					return false;
			} else if (!box(types[i]).isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class<?> box(Class<?> type) {
		if (!type.isPrimitive())
			return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == char.class) return Character.class;
		if (type == short.class) return Short.class;
		// Every other primitive parameter type is byte, since void cannot be a parameter type.
		return Byte.class;
	}
}
