// Stand-in for the FL runtime's resumable traversal: each activate runs until it is done or asked to wait.
package org.torsarix.jvm.assembly;

public interface Activatable {
	WaitAMo activate();
}
