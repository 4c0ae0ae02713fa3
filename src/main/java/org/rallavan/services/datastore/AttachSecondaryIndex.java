package org.rallavan.services.datastore;

import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.core.concepts.SecondaryIndexCatalogue;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.pelmeren.reflection.Reflection;

/**
 * Records a secondary index for an arena, once, as AttachSecondaryKeyset records a key set; its
 * catalogue also names the fields the index is built from.
 */
public class AttachSecondaryIndex extends AttachSecondaryKeyset {

	public AttachSecondaryIndex(FLEvalContext cx, String aid, Class<?> clz, String catalogueName, IdempotentHandler ih) {
		super(cx, aid, clz, catalogueName, ih);
	}

	@Override
	protected Object catalogue() {
		IndexCatalogue ret = new IndexCatalogue(cx, catalogueName);
		ret.set("fields", Reflection.callStatic(clz, "fieldNames", cx));
		return ret;
	}

	public static class IndexCatalogue extends KeyCatalogue implements SecondaryIndexCatalogue {
		public IndexCatalogue(FLEvalContext cx, String name) {
			super(cx, name);
			set("_type", "_rallavan.SecondaryIndexCatalogue");
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<String> fields() {
			return (List<String>) get("fields");
		}
	}
}
