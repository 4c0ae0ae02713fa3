/*
 * Attaches a key-set catalogue to an arena, once, within a unit of work. checkNotPresent gets the
 * arena and any existing catalogue as slots. If the catalogue exists, the handler is told of the
 * failure and nothing is written. Otherwise it creates the catalogue that catalogue() returns and
 * links it to the arena through a SecondaryInArena row. It also registers sendSuccess and
 * sendFailure, by name, for commit and rollback. Subclasses override catalogue() to store a fuller
 * catalogue under the same name.
 */
package org.rallavan.services.datastore;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryKeyCatalogue;
import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/**
 * Records a key set for an arena, once: its catalogue is stored under the catalogue name and
 * linked from the arena ("SecondaryInArena"), which is how puts and publishes find it.
 */
public class AttachSecondaryKeyset implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	protected final FLEvalContext cx;
	private final String aid;
	protected final Class<?> clz;
	protected final String catalogueName;
	private final IdempotentHandler ih;

	public AttachSecondaryKeyset(FLEvalContext cx, String aid, Class<?> clz, String catalogueName, IdempotentHandler ih) {
		this.cx = cx;
		this.aid = aid;
		this.clz = clz;
		this.catalogueName = catalogueName;
		this.ih = ih;
	}

	// The arena may be created in this same unit of work, so it is not required to be there yet.
	public void checkNotPresent(Relation r, @Slot("arena") Object arena, @Slot("catalogue") Object catalogue) throws GLSException {
		// An existing catalogue ends the call before any commit or rollback callback is
		// registered, so the failure sent here is the only reply.
		if (catalogue != null) {
			ih.failure(cx, catalogueName + " is already attached to " + aid);
			return;
		}
		logger.info("attaching " + catalogueName + " to " + aid);
		r.create(catalogueName, catalogue());
		r.link(new SecondaryInArena(aid, catalogueName));
		// These strings must match the public method names below; renaming either side breaks the
		// callback.
		r.whenCommitted("sendSuccess");
		r.whenRolledBack("sendFailure");
	}

	protected Object catalogue() {
		return new KeyCatalogue(cx, catalogueName);
	}

	public void sendSuccess() {
		ih.success(cx);
	}

	public void sendFailure(TxError err) {
		ih.failure(cx, err.toString());
	}

	/**
	 * Stores its own name as "_id", and ziid() parses that back into an id.
	 */
	public static class KeyCatalogue extends JVMFieldsContainerWrapper implements SecondaryKeyCatalogue {
		public KeyCatalogue(FLEvalContext cx, String name) {
			super(cx, "_rallavan.SecondaryKeyCatalogue");
			set("_id", name);
		}

		@Override
		public ZiId ziid() {
			return ZiIdURI.fromString(id());
		}
	}

	/**
	 * Link row keyed by the arena id as hash and the catalogue name as range, so all catalogues of
	 * one arena share a hash.
	 */
	public static class SecondaryInArena implements EntityLink {
		private final String arena;
		private final String catalogue;

		public SecondaryInArena(String arena, String catalogue) {
			this.arena = arena;
			this.catalogue = catalogue;
		}

		@Override
		public String table() {
			return "SecondaryInArena";
		}

		@Override
		public String hash() {
			return arena;
		}

		@Override
		public String range() {
			return catalogue;
		}
	}
}
