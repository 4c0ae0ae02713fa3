// Stand-in for the FL runtime's contract of a service that talks to the server: the runtime hands
// it the broker connected to the server before it is used.
package org.torsarix.jvm.fl;

import org.rallavan.ziwsh.intf.ZiwshBroker;

public interface InterestedInBroker {
	void broker(ZiwshBroker broker);
}
