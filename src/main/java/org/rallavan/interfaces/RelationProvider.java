/*
 * Declares one accessor through which an implementing type supplies its Relation.
 */
package org.rallavan.interfaces;

import org.rallavan.tdastore.gls.Relation;

public interface RelationProvider {
	public Relation getRelation();
}
