package org.rallavan.server.di;

/**
 * Supplies the name the object is defined under.
 */
public class InternalExtractor extends ValueExtractor {
	public InternalExtractor(String name) {
		super(name);
	}
}
