package org.rallavan.ziwsh.intf;

/** The Beachhead controls access to the cloudlet
 * 
 * 
 *
 */
public interface Beachhead extends Unmarshaller {

	/**
	 * Invoke the named entry point and unmarshals the results
	 * @param ec the evaluation context
	 * @param entry the entry point
	 * @param prc the processor to call to receive the results
	 */
	void dispatch(EvalContext ec, String entry, WSResponder prc);

	boolean isConnected();

	void close();

}
