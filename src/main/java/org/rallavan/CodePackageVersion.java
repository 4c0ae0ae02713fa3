/*
 * Builds and reads a record-like value for a package version. The static eval factory takes three
 * arguments: the package name, the version and the flascklib value. It stores them in the
 * inherited state under fixed keys, sets every other list-like key to a Nil result and sets
 * deployed to a False result. The _field_ accessors then read back each key by name.
 */
package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.False;
import org.torsarix.jvm.builtin.Nil;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.AreYouA;
import org.rallavan.ziwsh.jvm.IsData;

public class CodePackageVersion extends JVMFieldsContainerWrapper implements AreYouA, IsData {
	/**
	 * Matches the three slots of args that eval reads, args[0] to args[2].
	 */
	public static final int nfargs = 3;

	public CodePackageVersion(FLEvalContext cxt) {
		// The class name passed here is the same string that _areYouA accepts.
		super(cxt, "org.rallavan.CodePackageVersion");
	}

	@Override
	public boolean _areYouA(EvalContext cxt, String nameOfClass) {
		boolean ret = false;
		// Only an exact match on this one name answers true; any other name, including a
		// supertype's, gives false.
		if (nameOfClass.equals("org.rallavan.CodePackageVersion")) ret = true;
		return ret;
	}

	/**
	 * args must hold at least three elements, or indexing args[2] throws; extra elements are
	 * ignored.
	 */
	public static Object eval(FLEvalContext cxt, Object[] args) {
		CodePackageVersion ret = new CodePackageVersion(cxt);
		ret.state.set("packageName", args[0]);
		ret.state.set("version", args[1]);
		// Nil.eval is called anew for each key, so each key gets the value of its own call.
		Object tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("webzips", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("sources", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("unitTests", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("assemblies", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("systemTests", tmp);
		// flascklib is the third argument, even though it is set after the Nil-initialised keys.
		ret.state.set("flascklib", args[2]);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("modules", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("dependencies", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("flim", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("corejs", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("livejs", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("mockjs", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("livejar", tmp);
		tmp = Nil.eval(cxt, new Object[]{ });
		ret.state.set("mockjar", tmp);
		// deployed is the only key that starts from False rather than Nil.
		tmp = False.eval(cxt, new Object[]{ });
		ret.state.set("deployed", tmp);
		return ret;
	}

	/**
	 * Like every accessor below, it ignores cxt and args and returns the value stored under the
	 * key of the same name.
	 */
	public Object _field_assemblies(FLEvalContext cxt, Object[] args) {
		return get("assemblies");
	}

	public Object _field_corejs(FLEvalContext cxt, Object[] args) {
		return get("corejs");
	}

	public Object _field_dependencies(FLEvalContext cxt, Object[] args) {
		return get("dependencies");
	}

	public Object _field_deployed(FLEvalContext cxt, Object[] args) {
		return get("deployed");
	}

	public Object _field_flascklib(FLEvalContext cxt, Object[] args) {
		return get("flascklib");
	}

	public Object _field_flim(FLEvalContext cxt, Object[] args) {
		return get("flim");
	}

	public Object _field_livejar(FLEvalContext cxt, Object[] args) {
		return get("livejar");
	}

	public Object _field_livejs(FLEvalContext cxt, Object[] args) {
		return get("livejs");
	}

	public Object _field_mockjar(FLEvalContext cxt, Object[] args) {
		return get("mockjar");
	}

	public Object _field_mockjs(FLEvalContext cxt, Object[] args) {
		return get("mockjs");
	}

	public Object _field_modules(FLEvalContext cxt, Object[] args) {
		return get("modules");
	}

	public Object _field_packageName(FLEvalContext cxt, Object[] args) {
		return get("packageName");
	}

	public Object _field_sources(FLEvalContext cxt, Object[] args) {
		return get("sources");
	}

	public Object _field_systemTests(FLEvalContext cxt, Object[] args) {
		return get("systemTests");
	}

	public Object _field_unitTests(FLEvalContext cxt, Object[] args) {
		return get("unitTests");
	}

	public Object _field_version(FLEvalContext cxt, Object[] args) {
		return get("version");
	}

	public Object _field_webzips(FLEvalContext cxt, Object[] args) {
		return get("webzips");
	}
}
