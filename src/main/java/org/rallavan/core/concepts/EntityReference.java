package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

/**
 * A reference held in one entity to another, stored by id.
 */
public interface EntityReference {
	ZiId refersTo();
}
