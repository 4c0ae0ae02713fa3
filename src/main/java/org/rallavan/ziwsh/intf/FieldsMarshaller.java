package org.rallavan.ziwsh.intf;

/**
 * Visits the fields of one object: each field() is followed by its value.
 */
public interface FieldsMarshaller extends MarshallingTraverser {
	void field(String fld);
}
