/*
 * Marker interface with no members, so implementing it only tags a type.
 */
package org.rallavan.interfaces;

public interface Secondary {
}
