package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

/**
 * The record stored under a secondary key: the id of the entity the key points to.
 */
public interface SecondaryKeyEntry {
	ZiId pointsTo();
}
