package org.rallavan.servlet.tda;

/**
 * Receives the request body in chunks after process(), then bodyDone().
 */
public interface BodyChunkHandler {
	void chunk(byte[] bs, int off, int len, BodyFlowControl flow) throws Exception;

	void bodyDone() throws Exception;
}
