package org.rallavan;

import org.torsarix.jvm.FLEvalContext;

/**
 * The data store service as FL code calls it: each call takes its arguments as an array, the
 * last of them the handler told of the outcome.
 */
public interface DataStore {
	Object name();
	Object subscribe(FLEvalContext cx, Object[] args);
	Object domain(FLEvalContext cx, Object[] args);
	Object put(FLEvalContext cx, Object[] args);
	Object createArena(FLEvalContext cx, Object[] args);
	Object addBench(FLEvalContext cx, Object[] args);
	Object join(FLEvalContext cx, Object[] args);
	Object publish(FLEvalContext cx, Object[] args);
	Object attachPersonalArena(FLEvalContext cx, Object[] args);
	Object my(FLEvalContext cx, Object[] args);
	Object putMy(FLEvalContext cx, Object[] args);
	Object attachSecondaryIndex(FLEvalContext cx, Object[] args);
	Object attachSecondaryKeyset(FLEvalContext cx, Object[] args);
	Object secondaryIndex(FLEvalContext cx, Object[] args);
	Object secondaryKey(FLEvalContext cx, Object[] args);
	Object secondaryByType(FLEvalContext cx, Object[] args);
}
