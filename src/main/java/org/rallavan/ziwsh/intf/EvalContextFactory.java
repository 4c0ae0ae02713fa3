/*
 * Makes a new evaluation context on each call, such as a unit.
 */
package org.rallavan.ziwsh.intf;

public interface EvalContextFactory {
	EvalContext newContext();
}
