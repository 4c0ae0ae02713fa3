/*
 * Context contract whose only member supplies the ContentStorage instance.
 */
package org.rallavan.intf;

import org.rallavan.paas.interfaces.ContentStorage;

public interface RallavanContext {
	ContentStorage getContentStore();
}
