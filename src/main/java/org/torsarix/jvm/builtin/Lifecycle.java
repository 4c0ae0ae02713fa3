/*
 * Declares a named type with five operations, each taking an evaluation context and an argument
 * array and returning an Object, plus one int constant matching each operation's name.
 */
package org.torsarix.jvm.builtin;

import org.torsarix.jvm.FLEvalContext;

public interface Lifecycle {
	public static final int _nf_init = 0;
	public static final int _nf_load = 1;
	public static final int _nf_state = 1;
	public static final int _nf_ready = 0;
	public static final int _nf_closing = 0;
	
	Object name();
	Object init(FLEvalContext cxt, Object[] args);
	Object load(FLEvalContext cxt, Object[] args);
	Object state(FLEvalContext cxt, Object[] args);
	Object ready(FLEvalContext cxt, Object[] args);
	Object closing(FLEvalContext cxt, Object[] args);
}
