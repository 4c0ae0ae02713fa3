package org.rallavan.servlet.tda;

/**
 * Handles the events of one websocket connection: open, one onText call per text message, error
 * and close.
 */
public interface WSProcessor {

	public abstract void open(WSResponder resp);

	/* TODO: 
	 * We need to support 
	 *   - onBinary
	 *   - onPing
	 *   - onPong 
	 *   
	 * in addition to onText - this comes from the container, so needs an interface mirror
	*/
	public abstract void onText(WSResponder resp, String message);
	
	public abstract void error();

	public abstract void close(WSResponder resp);
}
