/*
 * A data object with two fields, packageName and latestVersion. eval fills them from positional
 * arguments. It answers _areYouA only for its own class name and exposes latestVersion through a
 * field accessor.
 */
package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.AreYouA;
import org.rallavan.ziwsh.jvm.IsData;

public class CodePackage extends JVMFieldsContainerWrapper implements AreYouA, IsData {
	/**
	 * Equals the two entries of args that eval reads, packageName first.
	 */
	public static final int nfargs = 2;

	public CodePackage(FLEvalContext cxt) {
		super(cxt, "org.rallavan.CodePackage");
	}

	@Override
	public boolean _areYouA(EvalContext cxt, String nameOfClass) {
		boolean ret = false;
		if (nameOfClass.equals("org.rallavan.CodePackage")) ret = true;
		return ret;
	}

	public static Object eval(FLEvalContext cxt, Object[] args) {
		CodePackage ret = new CodePackage(cxt);
		ret.state.set("packageName", args[0]);
		ret.state.set("latestVersion", args[1]);
		return ret;
	}

	public Object _field_latestVersion(FLEvalContext cxt, Object[] args) {
		return get("latestVersion");
	}
}
