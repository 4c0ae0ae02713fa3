/*
 * Login record backed by a JVM fields container of type "_rallavan.LoginRecord", with username,
 * salt and password kept as named fields.
 */
package org.rallavan.openid.auth.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;

public class JVMLoginRecord extends JVMFieldsContainerWrapper implements LoginRecord {

	public JVMLoginRecord(FLEvalContext cx) {
		super(cx, "_rallavan.LoginRecord");
	}

	public JVMLoginRecord(FLEvalContext cx, String userId, String salt, String password) {
		// Runs the one-argument constructor first, so the container exists before the three fields
		// are set.
		this(cx);
		this.set("username", userId);
		this.set("salt", salt);
		this.set("password", password);
	}

	@Override
	public String getSalt() {
		return (String)get("salt");
	}

	@Override
	public String getPassword() {
		return (String)get("password");
	}

	@Override
	public String toString() {
		// Only the username field appears here, not salt or password.
		return "LoginRecord[" + get("username") + "]";
	}
}
