package org.rallavan.servlet.oauth;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;

/**
 * A login begun with a provider: the provider's name and the serialized grant state.
 */
public class TokenState extends JVMFieldsContainerWrapper {
	public TokenState(FLEvalContext cx) {
		super(cx, "org.rallavan.servlet.oauth.TokenState");
	}

	public String getProvider() {
		return (String) get("provider");
	}

	public void setProvider(String provider) {
		set("provider", provider);
	}

	public String getSerstate() {
		return (String) get("serstate");
	}

	public void setSerstate(String serstate) {
		set("serstate", serstate);
	}
}
