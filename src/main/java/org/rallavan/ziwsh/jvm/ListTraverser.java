package org.rallavan.ziwsh.jvm;

import java.util.ArrayList;
import java.util.List;

import org.rallavan.ziwsh.intf.CollectionState;
import org.rallavan.ziwsh.intf.EvalContext;

/**
 * Collects the values it is given into a list, without the context.
 */
public class ListTraverser extends UnmarshalTraverser {
	public ListTraverser(EvalContext cx, CollectionState state) {
		this(cx, state, new ArrayList<>());
	}

	public ListTraverser(EvalContext cx, CollectionState state, List<Object> into) {
		super(cx, state, into);
	}

	public List<Object> asList() {
		return ret;
	}
}
