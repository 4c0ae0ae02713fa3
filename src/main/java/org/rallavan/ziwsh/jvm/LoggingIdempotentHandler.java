package org.rallavan.ziwsh.jvm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * A handler for when nobody is waiting on the outcome: it only logs it.
 */
public class LoggingIdempotentHandler implements IdempotentHandler {
	private static final Logger logger = LoggerFactory.getLogger("Ziwsh");

	@Override
	public void success(EvalContext cx) {
		logger.info("success");
	}

	@Override
	public void failure(EvalContext cx, Object error) {
		logger.error("failure: " + error);
	}
}
