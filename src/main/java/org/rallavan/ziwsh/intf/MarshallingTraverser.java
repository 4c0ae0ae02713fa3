package org.rallavan.ziwsh.intf;

import java.util.Date;

import org.pelmeren.exceptions.NotImplementedException;

public interface MarshallingTraverser {
	public void integer(Integer i);
	public void longint(Long i);
	public void string(String s);
	public void bool(Boolean b);
	public void real(double d);
	public void date(Date d);
	public void wireable(Wireable w);
	/**
	 * A Wireable rebuilt from its wire form; om marshals any values it holds.
	 */
	public default void wireable(EvalContext cx, ObjectMarshalling om, Wireable w) {
		wireable(w);
	}
	/**
	 * Only FieldsContainerWrapper subclasses can be opened as a set of fields.
	 */
	public FieldsMarshaller beginFields(Class<? extends FieldsContainerWrapper> clz);
	/**
	 * Nested list and map contents are visited through the returned traverser.
	 */
	public MarshallingTraverser beginList();
	public MarshallingTraverser beginMap();
	/**
	 * In a map, names the entry whose value comes next.
	 */
	public default void key(String key) {
		throw new NotImplementedException("only a map has keys");
	}
	public CollectionState state();
	public boolean handleCycle(Object elt);
	public void circle(Object elt, Object enc);
	public Object collectingAs();
	public void unpack(Object obj);
	void handler(IdempotentHandler idemHandler);
	public void complete();
}
