package org.rallavan.ziwsh.intf;

/**
 * One call on its way out: the traverser that sends it and the arguments as the caller gave them.
 */
public class DispatchInfo {
	public final DispatchingTraverser ux;
	public final Object[] args;

	public DispatchInfo(DispatchingTraverser ux, Object[] args) {
		this.ux = ux;
		this.args = args;
	}
}
