/*
 * An Unmarshaller that also dispatches JSON text, replying through a supplied JsonSender.
 */
package org.rallavan.ziwsh.intf;

import org.rallavan.servlet.tda.JsonSender;

public interface Beachhead extends Unmarshaller {
	public void dispatch(EvalContext ctxt, String json, JsonSender jsonSender);
}
