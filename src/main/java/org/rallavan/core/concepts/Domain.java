package org.rallavan.core.concepts;

/**
 * A domain served by this server, stored under factory.unique("rallavan", name, "domain").
 */
public interface Domain {
	/**
	 * The name of the domain, without the "rallavan." prefix of the host that serves it.
	 */
	String domainName();
}
