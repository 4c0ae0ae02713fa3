/*
 * A JsonSender that can also report a name for itself.
 */
package org.rallavan.ziwsh.intf;

public interface NamedJsonSender extends JsonSender {
	String name();
}
