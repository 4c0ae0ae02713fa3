package org.rallavan.core.fl;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

/**
 * The record of a domain, stored under its id: its name and the identity that owns it.
 */
public class JVMDomain extends JVMFieldsContainerWrapper implements Domain {

	public JVMDomain(FLEvalContext cx) {
		super(cx, "_rallavan.Domain");
	}

	// The persona is the owner's root persona, which the identity names already.
	public JVMDomain(FLEvalContext cx, String name, ZiId did, Identity owner, Persona persona) {
		this(cx);
		this.set("_id", did.toString());
		this.set("domainName", name);
		this.set("owner", owner.ziid().toString());
	}

	@Override
	public String domainName() {
		return (String) get("domainName");
	}

	@Override
	public String toString() {
		return "Domain[" + get("domainName") + "]";
	}
}
