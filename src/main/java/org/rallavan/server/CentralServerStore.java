/*
 * Declares how web socket handlers are registered: a WSProcessor path tree paired with a
 * new-connection handler.
 */
package org.rallavan.server;

import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.ziwsh.intf.WSProcessor;

public interface CentralServerStore {

	void addWSHandler(PathTree<WSProcessor> mappingTree, NewConnectionHandler<? extends WSReceiver> handler);

}
