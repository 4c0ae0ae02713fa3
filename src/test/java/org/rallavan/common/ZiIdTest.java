/*
 * Tests ZiIdURLFactory over an in-memory range provider, and tests ZiIdURI: making ids, moving the
 * sequence past taken ids, and turning an id into other types, schemes, longer paths and JSON.
 */
package org.rallavan.common;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Map;

import org.junit.Test;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.MemoryZiidRangeProvider;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

public class ZiIdTest {
	private final ZiIdFactory factory = new ZiIdURLFactory(new MemoryZiidRangeProvider());

	@Test
	public void theFactoryMakesUniqueSimpleAndSequencedIds() {
		assertEquals("rallavan://d.com/domain", factory.unique("rallavan", "d.com", "domain").toString());
		assertEquals("data://d.com/arena/apps", factory.simple("data", "d.com", "arena", "apps").toString());
		// The sequence counts per type across domains: the entity ids go 0 then 1 even though the
		// domain changes, while arena starts again at 0.
		assertEquals("data://d.com/entity/memory0", factory.nextInSequence("data", "d.com", "entity").toString());
		assertEquals("data://e.com/entity/memory1", factory.nextInSequence("data", "e.com", "entity").toString());
		assertEquals("data://d.com/arena/memory0", factory.nextInSequence("data", "d.com", "arena").toString());
	}

	@Test
	public void aTakenMemoryIdMovesItsSequencePastIt() {
		factory.nextInSequence("data", "d.com", "entity");
		// The suffix counts in hexadecimal, so after memory1f is taken the next id is memory20.
		// Taking memory1000 jumps to 1001, and a name without the memory prefix leaves the
		// sequence alone.
		factory.taken("data://d.com/entity/memory1f");
		assertEquals("data://d.com/entity/memory20", factory.nextInSequence("data", "d.com", "entity").toString());
		factory.taken("data://d.com/entity/memory1000");
		assertEquals("data://d.com/entity/memory1001", factory.nextInSequence("data", "d.com", "entity").toString());
		factory.taken("data://d.com/entity/apps");
		assertEquals("data://d.com/entity/memory1002", factory.nextInSequence("data", "d.com", "entity").toString());
	}

	@Test
	public void anIdChangesTypeAndSchemeAndTravelsAsJson() throws Exception {
		ZiIdURI id = ZiIdURI.fromString("data://d.com/arena/apps#1");
		// unique() keeps only the path, without the scheme, the host or the #1 fragment.
		assertEquals("/arena/apps", id.unique());
		assertEquals("data://d.com/Thing/apps", id.makeType("Thing").toString());
		// makeType replaces the first path segment, and a path with one segment becomes just the
		// type.
		assertEquals("data://d.com/T", ZiIdURI.fromString("data://d.com/a").makeType("T").toString());
		assertEquals("seckey://d.com/arena/apps/org.pkg/1.0", id.makeScheme("seckey").append("org.pkg").append("1.0").toString());
		assertEquals("data://d.com/arena/apps/a%2Fb+c/d", id.append("a/b c").append("d").toString());
		StringWriter sw = new StringWriter();
		try (JsonGenerator gen = new JsonFactory().createGenerator(sw)) {
			gen.writeStartObject();
			id.jsonFields(gen);
			gen.writeEndObject();
		}
		assertEquals("{\"uri\":\"data://d.com/arena/apps\"}", sw.toString());
		assertEquals(id.toString(), ZiIdURI.fromWire(null, Map.of("uri", id.toString())).toString());
	}
}
