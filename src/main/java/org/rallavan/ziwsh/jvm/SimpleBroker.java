package org.rallavan.ziwsh.jvm;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.EvalContextFactory;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.JsonSender;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;

/**
 * A broker whose beachheads talk JSON (JsonBeachhead). Messages that arrive with no context are
 * run in a new one carrying this broker and its class loader.
 */
public class SimpleBroker extends AbstractBroker implements EvalContextFactory {
	private final ClassLoader loader;

	public SimpleBroker() {
		this(SimpleBroker.class.getClassLoader());
	}

	public SimpleBroker(@Param("classLoader") ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	protected Beachhead makeBeachhead(JsonSender sender, String name) {
		return new JsonBeachhead(null, this, name, sender, this, null);
	}

	@Override
	public ClassLoader getClassLoader() {
		return loader;
	}

	@Override
	public EvalContextFactory creator() {
		return this;
	}

	@Override
	public EvalContext newContext() {
		// FL code runs in these contexts too (handlers in the FL calling form take an FLEvalContext).
		return new FLEvalContext() {
			@Override
			public ClassLoader getLoader() {
				return loader;
			}

			@Override
			public ZiwshBroker getBroker() {
				return SimpleBroker.this;
			}

			@Override
			public IdempotentHandler trivialHandler() {
				return new LoggingIdempotentHandler();
			}
		};
	}
}
