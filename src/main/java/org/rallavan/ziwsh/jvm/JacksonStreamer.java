package org.rallavan.ziwsh.jvm;

import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Writes one message to the generator it is given.
 */
public interface JacksonStreamer {
	void generate(JsonGenerator gen) throws Exception;
}
