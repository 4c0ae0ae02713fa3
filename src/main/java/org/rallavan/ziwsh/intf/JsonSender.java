/*
 * Declares one method through which callers pass JSON text as a String.
 */
package org.rallavan.ziwsh.intf;

@SuppressWarnings("restriction")
public interface JsonSender {
	void send(String json);

}
