/*
 * Looks up beans by interface class, unmarshallers by marshalling name and idempotent handlers by
 * string, and sets, tests, drops or connects a beachhead over a URI with SSL settings.
 */
package org.rallavan.ziwsh.intf;

import java.net.URI;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.rallavan.servlet.tda.JsonSender;

public interface ZiwshBroker {
	public <T> T require(Class<T> bean);
	public <T> void register(Class<T> iface, T bean);
	public Unmarshaller unmarshalTo(String marshalling);
	public String uniqueHandler(IdempotentHandler idemHandler);
	public IdempotentHandler currentIdem(String idem);
	public JsonSender connectBeachhead(URI beachhead, SSLEngineConfigurator config);
	public void beachhead(Unmarshaller beachhead);
	public boolean hasBeachhead();
	public void dropBeachhead();
	public EvalContextFactory creator();
}
