package org.rallavan.tdastore.gls;

/**
 * An object whose methods a Relation calls by name as logic and completion hooks.
 */
public interface RelationHandler {
}
