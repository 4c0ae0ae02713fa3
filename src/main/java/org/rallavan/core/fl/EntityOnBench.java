package org.rallavan.core.fl;

import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.EntityLink;

/**
 * Puts an entity on a bench of an arena: an "EntityBench" link from the entity to the bench.
 */
public class EntityOnBench implements EntityLink {
	private final ZiId bench;
	private final ZiId entity;
	private final ZiId arena;

	public EntityOnBench(ZiId bench, ZiId entity, ZiId arena) {
		this.bench = bench;
		this.entity = entity;
		this.arena = arena;
	}

	@Override
	public String table() {
		return "EntityBench";
	}

	@Override
	public String hash() {
		return entity.toString();
	}

	@Override
	public String range() {
		return bench.toString();
	}

	@Override
	public String toString() {
		return "EntityOnBench[" + entity + " on " + bench + " in " + arena + "]";
	}
}
