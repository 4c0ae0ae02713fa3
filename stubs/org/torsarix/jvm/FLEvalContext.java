// Stand-in for the FL language runtime's evaluation context, which cannot be had here: only the
// members this project calls. The project's units of work are FL evaluation contexts.
package org.torsarix.jvm;

import org.pelmeren.exceptions.NotImplementedException;
import org.rallavan.ziwsh.intf.EvalContext;

public interface FLEvalContext extends EvalContext {
	// messages (one, a list or null) that the runtime's own contexts carry out after the current
	// event; the server's units of work run none
	default void queueMessages(Object msgs) {
		throw new NotImplementedException("this context carries out no FL messages");
	}
}
