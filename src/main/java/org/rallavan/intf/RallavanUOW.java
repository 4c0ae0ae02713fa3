package org.rallavan.intf;

/**
 * The trait of a unit of work that runs for a signed-in user.
 */
public interface RallavanUOW {
	ZiId userIdentity();
}
