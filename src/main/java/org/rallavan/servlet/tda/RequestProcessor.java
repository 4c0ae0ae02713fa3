package org.rallavan.servlet.tda;

/**
 * Handles one HTTP request, replying through the Responder.
 */
public interface RequestProcessor {
	void process(Responder r) throws Exception;
}
