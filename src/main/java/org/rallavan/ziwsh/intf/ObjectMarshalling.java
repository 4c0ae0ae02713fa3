/*
 * Marshals one object by feeding it to a traverser within a context.
 */
package org.rallavan.ziwsh.intf;

public interface ObjectMarshalling {
	void marshal(EvalContext cx, MarshallingTraverser ux, Object o) throws ClassNotFoundException;
}
