/*
 * Marshals an argument array through an ObjectMarshaller, optionally leaving out the first and
 * last elements; with four args and both flags false, only indices 1 and 2 are marshalled.
 */
package org.rallavan.ziwsh.jvm;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.MarshallingTraverser;

public class ArgListMarshaller {
	protected final int from;
	protected final int skipEnd;

	public ArgListMarshaller(boolean withFirst, boolean withLast) {
		this.from = withFirst?0:1;
		this.skipEnd = withLast?0:1;
	}

	
	public void marshal(EvalContext cx, MarshallingTraverser m, Object[] args) throws ClassNotFoundException {
		ObjectMarshaller om = new ObjectMarshaller(m, false);
		for (int i = from;i<args.length-skipEnd;i++)
			om.marshal(cx, args[i]);
	}
}
