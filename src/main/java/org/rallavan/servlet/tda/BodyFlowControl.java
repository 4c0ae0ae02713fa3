package org.rallavan.servlet.tda;

/**
 * Lets a BodyChunkHandler stop and restart the delivery of body chunks.
 */
public interface BodyFlowControl {
	void pause();

	void resume() throws Exception;
}
