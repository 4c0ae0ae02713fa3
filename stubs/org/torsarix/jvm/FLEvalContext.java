// Stand-in for the FL language runtime's evaluation context, which cannot be had here: only the
// members this project calls. The project's units of work are FL evaluation contexts.
package org.torsarix.jvm;

import org.rallavan.ziwsh.intf.EvalContext;

public interface FLEvalContext extends EvalContext {
}
