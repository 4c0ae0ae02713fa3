package org.rallavan.ziwsh.intf;

/**
 * Collects the arguments of a call and then makes it.
 */
public interface DispatchingTraverser extends MarshallingTraverser {
	Object dispatch();
}
