/*
 * Contract for objects that write their own fields as JSON through a Jackson generator.
 */
package org.rallavan.ziwsh.intf;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public interface Wireable {
	void jsonFields(JsonGenerator gen) throws IOException;
}
