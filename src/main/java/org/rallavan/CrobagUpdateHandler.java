package org.rallavan;

import org.torsarix.jvm.FLEvalContext;

/**
 * A CrobagHandler that is also told of each key added to or removed from the crobag later.
 */
public interface CrobagUpdateHandler extends CrobagHandler {
	Object addkey(FLEvalContext cx, Object[] args);
	Object removekey(FLEvalContext cx, Object[] args);
}
