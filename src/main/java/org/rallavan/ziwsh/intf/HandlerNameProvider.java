/*
 * Hands out a new name string each time newName is called.
 */
package org.rallavan.ziwsh.intf;

public interface HandlerNameProvider {
	String newName();
}
