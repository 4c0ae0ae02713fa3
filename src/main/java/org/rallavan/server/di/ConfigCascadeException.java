package org.rallavan.server.di;

/**
 * Thrown when an item is used before the object it names has been created.
 */
public class ConfigCascadeException extends ConfigException {
	private static final long serialVersionUID = 1L;

	public ConfigCascadeException(String msg) {
		super(msg);
	}
}
