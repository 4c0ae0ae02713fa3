// Stand-in for the FL runtime's answer to a step of an asynchronous traversal: go on, or stop
// here (DONE when the walk is over; a visitor returns any other value to be resumed later).
package org.torsarix.jvm.assembly;

public interface WaitAMo {
	WaitAMo CONTINUE = () -> true;
	WaitAMo DONE = () -> false;

	boolean pleaseContinue();
}
