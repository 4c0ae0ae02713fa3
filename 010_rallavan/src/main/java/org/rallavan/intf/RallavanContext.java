/*
 * Gives code that holds a Rallavan context access to its content store.
 */
package org.rallavan.intf;

import org.rallavan.interfaces.ContentStorage;

public interface RallavanContext {
    ContentStorage getContentStore();
}
