package org.rallavan;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.AreYouA;
import org.rallavan.ziwsh.jvm.IsData;

/**
 * A domain that has been asked for but not yet proved: the domain, the user asking and the token
 * that the domain must publish.
 */
public class PendingDomain extends JVMFieldsContainerWrapper implements AreYouA, IsData {
	public static final int nfargs = 3;

	public PendingDomain(FLEvalContext cxt) {
		super(cxt, "org.rallavan.PendingDomain");
	}

	@Override
	public boolean _areYouA(EvalContext cxt, String nameOfClass) {
		boolean ret = false;
		if (nameOfClass.equals("org.rallavan.PendingDomain")) ret = true;
		return ret;
	}

	public static Object eval(FLEvalContext cxt, Object... args) {
		PendingDomain ret = new PendingDomain(cxt);
		ret.state.set("domain", args[0]);
		ret.state.set("userid", args[1]);
		ret.state.set("token", args[2]);
		return ret;
	}

	public Object _field_domain(FLEvalContext cxt, Object[] args) {
		return get("domain");
	}

	public Object _field_token(FLEvalContext cxt, Object[] args) {
		return get("token");
	}

	public Object _field_userid(FLEvalContext cxt, Object[] args) {
		return get("userid");
	}
}
