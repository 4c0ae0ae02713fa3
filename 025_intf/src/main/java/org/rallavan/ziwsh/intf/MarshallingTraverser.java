package org.rallavan.ziwsh.intf;

import java.util.Date;

public interface MarshallingTraverser {
	public void integer(Integer i);
	public void longint(Long i);
	public void string(String s);
	public void bool(Boolean b);
	public void real(Double b);
	public void date(Date d);
	public void wireable(Wireable exec);
	/**
	 * Only FieldsContainerWrapper subclasses can be opened as a set of fields.
	 */
	public FieldsMarshaller beginFields(Class<? extends FieldsContainerWrapper> class1);
	/**
	 * Nested list and map contents are visited through the returned traverser.
	 */
	public MarshallingTraverser beginList();
	public MarshallingTraverser beginMap();
	public boolean handleCycle(Object elt);
	public void circle(Object elt, Object enc);
	public Object collectingAs();
	public void unpack(Object beFold);
	void handler(IdempotentHandler idemHandler);
	public void complete();
}
