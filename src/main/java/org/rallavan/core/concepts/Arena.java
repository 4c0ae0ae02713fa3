/*
 * Declares a contract that supplies an identifier and looks up benches by name.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Arena {

	public abstract ZiId ziid();

	public abstract Bench bench(String name);

}
