/*
 * An element of an arena that entities stand on, known by its id.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Bench {
	ZiId ziid();
}
