package org.rallavan.servlet.oauth;

import java.util.Map;
import java.util.TreeMap;

/**
 * The sign-in providers by name. Each IdentityProvider the config makes adds itself here.
 */
public class OAuthProviders {
	private final Map<String, IdentityProvider> providers = new TreeMap<>();

	public synchronized void add(IdentityProvider provider) {
		providers.put(provider.baseName, provider);
	}

	public synchronized IdentityProvider get(String name) {
		return providers.get(name);
	}
}
