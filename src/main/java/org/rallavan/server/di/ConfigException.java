/*
 * An unchecked exception that carries only a message, for configuration errors.
 */
package org.rallavan.server.di;

public class ConfigException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigException(String msg) {
		super(msg);
	}
}
