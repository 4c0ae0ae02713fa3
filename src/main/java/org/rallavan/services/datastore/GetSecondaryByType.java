package org.rallavan.services.datastore;

import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.TypeOf;
import org.rallavan.DataHandler;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.pelmeren.exceptions.InvalidUsageException;

/**
 * Looks up the entity of a type in a key set with no key fields, whose entries are keyed by the
 * type of the entity, and reports it as GetSecondaryKey does.
 */
public class GetSecondaryByType extends GetSecondaryKey {
	private final String catalogueName;
	private final List<String> fieldNames;

	public GetSecondaryByType(FLEvalContext cx, HandlerNameProvider nameProvider, String catalogueName, List<String> fieldNames, TypeOf forType, DataHandler dh) {
		super(cx, nameProvider, catalogueName, List.of("_type"), List.of(forType.typeName()), dh);
		this.catalogueName = catalogueName;
		this.fieldNames = fieldNames;
	}

	@Override
	public void doGet(Relation r) throws GLSException {
		if (fieldNames != null)
			throw new InvalidUsageException("use secondaryKey on " + catalogueName);
		super.doGet(r);
	}
}
