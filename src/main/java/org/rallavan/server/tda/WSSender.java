/*
 * Empty subtype that gives the imported WSResponder contract a name in this package.
 */
package org.rallavan.server.tda;

import org.rallavan.ziwsh.intf.WSResponder;

public interface WSSender extends WSResponder {

}
