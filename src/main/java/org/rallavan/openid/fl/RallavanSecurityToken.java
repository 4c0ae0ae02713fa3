package org.rallavan.openid.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.interfaces.CredState;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.AreYouA;
import org.rallavan.ziwsh.jvm.IsData;

/**
 * A session token, stored under factory.simple("security", domain, "token", name) for the token
 * "name.domain" that the client sends with its secret.
 */
public class RallavanSecurityToken extends JVMFieldsContainerWrapper implements AreYouA, IsData, EntryId {
	/**
	 * token, secret, state (a CredState) and identity (the ZiId of the user, or null while the
	 * session is bound to nobody), in that order.
	 */
	public static final int nfargs = 4;

	public RallavanSecurityToken(FLEvalContext cxt) {
		super(cxt, "org.rallavan.openid.fl.RallavanSecurityToken");
	}

	@Override
	public boolean _areYouA(EvalContext cxt, String nameOfClass) {
		boolean ret = false;
		if (nameOfClass.equals("org.rallavan.openid.fl.RallavanSecurityToken")) ret = true;
		return ret;
	}

	public static Object eval(FLEvalContext cxt, Object[] args) {
		RallavanSecurityToken ret = new RallavanSecurityToken(cxt);
		ret.state.set("token", args[0]);
		ret.state.set("secret", args[1]);
		ret.state.set("state", args[2]);
		ret.state.set("identity", args[3]);
		return ret;
	}

	public String getToken() {
		return (String) get("token");
	}

	public String getSecret() {
		return (String) get("secret");
	}

	public CredState state() {
		return (CredState) get("state");
	}

	@Override
	public String toString() {
		// The secret never appears in this string.
		return "RallavanSecurityToken[" + get("token") + "]";
	}
}
