package org.rallavan.server.di;

/**
 * A configured object that stands for the object it creates.
 */
public interface InstantiatorFactory {
	Object create();
}
