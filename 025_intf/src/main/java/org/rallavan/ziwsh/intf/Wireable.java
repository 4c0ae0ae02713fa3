/*
 * Lets an object write its own fields through a Jackson JsonGenerator.
 */
package org.rallavan.ziwsh.intf;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public interface Wireable {
	public void jsonFields(JsonGenerator gen) throws IOException;
}
