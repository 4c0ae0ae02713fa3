/*
 * Empty subtype that gives the imported WSProcessor contract a name in this package.
 */
package org.rallavan.server.tda;

import org.rallavan.ziwsh.intf.WSProcessor;

public interface WSReceiver extends WSProcessor {

}
