/*
 * Exposes the store's operations to a broker: the constructor registers the instance under
 * DataStore.class, and each public operation turns positional arguments into one Relation on the
 * caller's UnitOfWork. Most operations first require a RallavanUOW trait that carries a user
 * identity. Each operation queues named steps on the relation: item fetches ("get"), link lookups
 * ("links"), and a permission fetch through permissions(). It then queues named logic steps and
 * commit or rollback callbacks, and calls makeReady last. The shared storage, factory, loader and
 * handler name provider are handed to the relation objects. Errors raised while the steps are
 * being queued go to uow.fatalError instead of back to the caller.
 */
package org.rallavan.services.datastore;

import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.TypeOf;
import org.torsarix.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CrobagUpdateHandler;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.EntityCreated;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.interfaces.Secondary;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.pelmeren.exceptions.InvalidUsageException;
import org.pelmeren.exceptions.NotImplementedException;
import org.pelmeren.reflection.Reflection;

/**
 * Instances hold no per-call state: every call builds its own Relation, so one instance serves all
 * units of work.
 */
public class RallavanDataStore implements DataStore {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final ClassLoader loader;
	private final HandlerNameProvider nameProvider;
	
	/**
	 * Fields are assigned before broker.register runs, so a caller that reaches this instance
	 * through the broker finds them already set.
	 */
	public RallavanDataStore(@Param("broker") ZiwshBroker broker, @Param("storage") TDAStorage storage, @Param("factory") ZiIdFactory factory, @Param("classLoader") ClassLoader loader, @Param("handlerNameProvider") HandlerNameProvider nameProvider) {
		this.storage = storage;
		this.factory = factory;
		this.loader = loader;
		this.nameProvider = nameProvider;
		broker.register(DataStore.class, this);
	}

	/**
	 * Returns the runtime class's fully qualified name, so a subclass reports its own name.
	 */
	public Object name() {
		return getClass().getName();
	}
	
	@Override
	public Object subscribe(FLEvalContext cx, Object[] args) {
		// The context must be a UnitOfWork, or the cast throws before any check; the trait checks
		// below are outside the try, so their exceptions reach the caller rather than fatalError.
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		// args[1] is the handler and args[0] the item id.
		DataHandler handler = (DataHandler) args[1];
		String simple;
		// The id may be a String or a ZiId, which is used by its string form; anything else, such
		// as an Integer, is reported to the handler as "invalid id", and no relation is created.
		if (args[0] instanceof String)
			simple = (String) args[0];
		else if (args[0] instanceof ZiId)
			simple = args[0].toString();
		else {
			handler.failure(cx, "invalid id");
			return null;
		}
		// The fetched slot "item" must be queued before the "returnAndSubscribe" logic that reads
		// it, and makeReady closes the list of steps.
		Relation r = uow.relation(new SubscribeTo(storage, uow, simple, handler));
		try {
			r.get("item", simple);
			r.logic("returnAndSubscribe");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object domain(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		String name = (String) args[0];
		DataHandler handler = (DataHandler) args[1];
		// The domain name becomes an id through factory.unique with the fixed parts "rallavan" and
		// "domain"; its string form is both the subscription key and the fetched item.
		ZiId ziid = factory.unique("rallavan", name, "domain");
		Relation r = uow.relation(new SubscribeTo(storage, uow, ziid.toString(), handler));
		try {
			r.get("item", ziid.toString());
			r.logic("returnAndSubscribe");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object put(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		FieldsContainerWrapper e = (FieldsContainerWrapper) args[0];
		IdempotentHandler ih = (IdempotentHandler) args[1];
		
		// The entity's "_id" must be a String or this cast fails outside the try; "_version" is
		// only logged.
		String eid = (String) e.get("_id");
		logger.info("Want to put " + eid + "." + e.get("_version"));
		// TODO: check user identity and permissions
		Relation r = uow.relation(new PutEntity(cx, uow, eid, e, ih));
		try {
			// The owner check is queued first, in slot "perms", ahead of the fetches and logic
			// steps.
			permissions(r, "perms", zx.userIdentity(), eid);
			r.get("current", eid);
			// The "benches" slot collects the "EntityBench" links of the entity, which the
			// secondary steps after it may read.
			r.links("benches", "EntityBench", eid);
			// The logic steps run in the order queued: find secondaries, check them, then write
			// the record.
			r.logic("findSecondaries");
			r.logic("checkSecondaries");
			r.logic("putRecord");
			// The response goes out only once the unit of work commits, and the failure response
			// only on rollback.
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object createArena(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		// Arguments are positional: parent arena, bench name, prototype fields, and the
		// created-entity handler.
		Arena parent = (Arena) args[0];
		String onbench = (String) args[1];
		JVMFieldsContainerWrapper proto = (JVMFieldsContainerWrapper) args[2];
		EntityCreated handler = (EntityCreated) args[3];

		logger.info("Want to create arena inside " + parent.ziid());
		// TODO: check user identity and permissions
		Relation r = uow.relation(new CreateAnArena(cx, uow, factory, onbench, proto, handler));
		try {
			// The parent's id string keys the owner check, the "parent" fetch and the
			// "SecondaryInArena" link lookup alike.
			String pid = parent.ziid().toString();
			permissions(r, "perms", zx.userIdentity(), pid);
			r.get("parent", pid);
			r.links("secondaries", "SecondaryInArena", pid);
			r.logic("createIt");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	// The arena object has to be completely opaque to the API - it's a meaningless tag
	@Override
	public Object addBench(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		FieldsContainerWrapper arena = (FieldsContainerWrapper) args[0];
		String bench = (String) args[1];
		// The permissions list is cast unchecked and handed to AddBenchToArena as given.
		List<Object> perms = (List<Object>) args[2];
		IdempotentHandler handler = (IdempotentHandler) args[3];
		
		logger.info("Want to add bench " + bench + " to arena " + arena.id() + " with permissions " + perms);
		// TODO: check user identity and permissions
		Relation r = uow.relation(new AddBenchToArena(cx, uow, bench, perms, handler));
		try {
			permissions(r, "perms", zx.userIdentity(), arena.id());
			r.get("arena", arena.id());
			r.logic("createBenchInArena");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object join(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		FieldsContainerWrapper arena = (FieldsContainerWrapper) args[0];
		String bench = (String) args[1];
		FieldsContainerWrapper persona = (FieldsContainerWrapper) args[2];
		IdempotentHandler handler = (IdempotentHandler) args[3];

		// Arena and persona are checked before any relation exists, so a missing one fails through
		// the handler and leaves the unit of work untouched.
		if (arena == null || arena.id() == null) {
			handler.failure(cx, "must have a valid arena to join");
			return null;
		}
		
		if (persona == null) {
			handler.failure(cx, "must have a persona to present to arena");
			return null;
		}
		
		logger.info("Want to join " + zx.userIdentity() + " to " + arena.id() + " on bench " + bench + " with persona " + persona);
		// The joining identity is taken from the trait, never from the arguments.
		Relation r = uow.relation(new JoinArena(cx, uow, factory, bench, zx.userIdentity(), persona, handler));
		try {
			permissions(r, "perms", zx.userIdentity(), arena.id());
			r.get("arena", arena.id());
			r.logic("joinArena");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object publish(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		// Unlike the other operations, a missing trait or identity here throws
		// InvalidUsageException.
		if (zx == null)
			throw new InvalidUsageException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new InvalidUsageException("There is no identity in ZX trait");
		FieldsContainerWrapper e = (FieldsContainerWrapper) args[0];
		FieldsContainerWrapper arena = (FieldsContainerWrapper) args[1];
		List<String> benches = (List<String>) args[2];
		IdempotentHandler handler = (IdempotentHandler) args[3];
		
		// Both the thing and the arena need ids, since each is fetched by id below.
		if (e == null || e.id() == null) {
			handler.failure(cx, "must have a saved object to publish");
			return null;
		}
		
		if (arena == null || arena.id() == null) {
			handler.failure(cx, "must have a valid arena to publish to");
			return null;
		}
		
		logger.info("Want to publish " + e.id() + " to " + arena.id() + " and make available on benches " + benches);
		Relation r = uow.relation(new PublishToArena(cx, loader, uow, benches, handler));
		try {
			permissions(r, "perms", zx.userIdentity(), arena.id());
			// Two items are fetched, the thing under "thing" and the arena under "arena",
			// alongside the arena's "SecondaryInArena" links.
			r.get("thing", e.id());
			r.get("arena", arena.id());
			r.links("secondaries", "SecondaryInArena", arena.id());
			r.logic("publishToArena");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object attachPersonalArena(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		ZiId user = zx.userIdentity();
		FieldsContainerWrapper entity = (FieldsContainerWrapper) args[0];
		EntityCreated handler = (EntityCreated) args[1];
		// The relation is created before the "_id" check, so an entity with "_id" throws inside
		// the try and ends as a fatal error of the unit of work.
		Relation r = uow.relation(new AttachPersonalArena(factory, uow, zx, entity, handler));
		try {
			if (entity.has("_id"))
				throw new NotImplementedException("do not yet handle attaching existing objects to the personal arena - has security considerations");
			// The user's own record is fetched, keyed by the identity's string form.
			r.get("user", user.toString());
			r.logic("getPersonalArena");
			// Only a commit callback is queued; no rollback callback is registered here.
			r.whenCommitted("sendReply");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object my(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		TypeOf ty = (TypeOf) args[0];
		DataHandler handler = (DataHandler) args[1];
		// The id is made from "my", the host trait, the type name, and the user's unique id with
		// every "/identity/" removed, so "/identity/u1" becomes "u1". This line is outside the
		// try, so a missing host trait or a non-ZiIdURI identity throws to the caller.
		ZiId simple = factory.simple("my", uow.trait(UOWHost.class).host, ty.typeName(), ((ZiIdURI)zx.userIdentity()).unique().replace("/identity/", ""));
		logger.info("ZDS.my() called with " + ty + ": " + handler.getClass() + "; retrieving " + simple);
		Relation r = uow.relation(new FetchMy(uow, simple, handler));
		try {
			r.get("currentMy", simple.toString());
			r.logic("checkIfMissing");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object putMy(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		ZiId user = zx.userIdentity();
		// The argument order differs from my(): type at 0, fields at 1, handler at 2.
		TypeOf ty = (TypeOf) args[0];
		IdempotentHandler handler = (IdempotentHandler) args[2];
		logger.info("ZDS.putMy() called with " + handler.getClass());
		FieldsContainerWrapper fcw = (FieldsContainerWrapper) args[1];
		String id = fcw.id();
		// No fetches are queued; PutMy gets storage and factory directly and relies on the
		// "createIfNew" logic alone.
		Relation r = uow.relation(new PutMy(storage, zx, factory, uow, user, fcw, ty, id, handler));
		try {
			r.logic("createIfNew");
			r.whenCommitted("sendSuccessAndNotify");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object attachSecondaryIndex(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		// These secondary operations skip the trait check; the handler is cast before the try, so
		// a wrong type throws to the caller.
		IdempotentHandler ih = (IdempotentHandler) args[2];
		try {
			String aid;
			// The arena may be given as a wrapper, whose id is used, or as a bare id string.
			if (args[0] instanceof FieldsContainerWrapper)
				aid = ((FieldsContainerWrapper)args[0]).id();
			else if (args[0] instanceof String)
				aid = (String)args[0];
			else {
				ih.failure(cx, "not an arena");
				return null;
			}
			String keyName;
			// The key type may be named by a String or by a TypeOf's type name; the same name
			// appears in the catalogue path.
			if (args[1] instanceof String)
				keyName = (String) args[1];
			else
				keyName = ((TypeOf)args[1]).typeName();
			// The class is loaded without initialising it, through the configured loader; an
			// unknown name raises an error that the catch turns into a fatal error.
			Class<? extends Secondary> clz = (Class<? extends Secondary>) Class.forName(keyName, false, loader);
			URIBuilder skuri = new URIBuilder(aid);
			skuri.setScheme("secidxcat");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			// The extended segment list must be written back with setPathSegments, or build()
			// would lack the key name.
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new AttachSecondaryIndex(cx, aid, clz, catalogueName, ih));
			r.get("arena", aid);
			r.get("catalogue", catalogueName);
			// Both the arena and any existing catalogue are fetched first so that
			// "checkNotPresent" can see them.
			r.logic("checkNotPresent");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		} 
		return null;
	}

	@Override
	public Object attachSecondaryKeyset(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		IdempotentHandler ih = (IdempotentHandler) args[2];
		try {
			String aid;
			if (args[0] instanceof FieldsContainerWrapper)
				aid = ((FieldsContainerWrapper)args[0]).id();
			else if (args[0] instanceof String)
				aid = (String)args[0];
			else {
				ih.failure(cx, "not an arena");
				return null;
			}
			String keyName;
			if (args[1] instanceof String)
				keyName = (String) args[1];
			else
				keyName = ((TypeOf)args[1]).typeName();
			Class<? extends Secondary> clz = (Class<? extends Secondary>) Class.forName(keyName, false, loader);
			// Classes that do not implement Secondary are rejected; the exception ends as a fatal
			// error of the unit of work.
			if (!Secondary.class.isAssignableFrom(clz))
				throw new InvalidUsageException(keyName + " is not a secondary definition");
			URIBuilder skuri = new URIBuilder(aid);
			// Keysets use "seckeycat" where indexes use "secidxcat", so the same key name yields
			// different catalogues for the two.
			skuri.setScheme("seckeycat");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new AttachSecondaryKeyset(cx, aid, clz, catalogueName, ih));
			r.get("arena", aid);
			r.get("catalogue", catalogueName);
			r.logic("checkNotPresent");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		} 
		return null;
	}

	@Override
	public Object secondaryIndex(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		CrobagUpdateHandler ch = (CrobagUpdateHandler) args[3];
		try {
			String aid;
			if (args[0] instanceof FieldsContainerWrapper)
				aid = ((FieldsContainerWrapper)args[0]).id();
			else if (args[0] instanceof String)
				aid = (String)args[0];
			else {
				ch.failure(cx, "not an arena");
				return null;
			}
			String keyName;
			if (args[1] instanceof String)
				keyName = (String) args[1];
			else
				keyName = ((TypeOf)args[1]).typeName();
			// The requested field list goes straight to GetSecondaryIndex; no items are fetched,
			// and only "doGet" runs, with "sendFailure" on rollback.
			List<String> fields = (List<String>) args[2];
			URIBuilder skuri = new URIBuilder(aid);
			// Lookups use "secidx" and "seckey", without the "cat" suffix the attach operations
			// use.
			skuri.setScheme("secidx");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new GetSecondaryIndex(cx, nameProvider, catalogueName, fields, ch));
			r.logic("doGet");
			r.whenRolledBack("sendFailure");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		} 
		return null;
	}

	@Override
	public Object secondaryKey(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		DataHandler dh = (DataHandler) args[3];
		try {
			String aid;
			if (args[0] instanceof FieldsContainerWrapper)
				aid = ((FieldsContainerWrapper)args[0]).id();
			else if (args[0] instanceof String)
				aid = (String)args[0];
			else {
				dh.failure(cx, "not an arena");
				return null;
			}
			String keyName;
			if (args[1] instanceof String)
				keyName = (String) args[1];
			else
				keyName = ((TypeOf)args[1]).typeName();
			Class<?> clz = Class.forName(keyName, false, loader);
			if (!hasInterface(clz, Secondary.class))
				throw new InvalidUsageException("cannot put to secondary that is not a Secondary");
			// The key class must have a static fieldNames method taking the context; its result
			// lists the key's fields for the lookup.
			List<String> fieldNames = (List<String>) Reflection.callStatic(clz, "fieldNames", new Object[] { cx });
			List<String> fields = (List<String>) args[2];
			URIBuilder skuri = new URIBuilder(aid);
			skuri.setScheme("seckey");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new GetSecondaryKey(cx, nameProvider, catalogueName, fieldNames, fields, dh));
			r.logic("doGet");
			r.whenRolledBack("sendFailure");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		} 
		return null;
	}

	@Override
	public Object secondaryByType(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		DataHandler dh = (DataHandler) args[3];
		try {
			String aid;
			if (args[0] instanceof FieldsContainerWrapper)
				aid = ((FieldsContainerWrapper)args[0]).id();
			else if (args[0] instanceof String)
				aid = (String)args[0];
			else {
				dh.failure(cx, "not an arena");
				return null;
			}
			String keyName;
			if (args[1] instanceof String)
				keyName = (String) args[1];
			else
				keyName = ((TypeOf)args[1]).typeName();
			Class<?> clz = Class.forName(keyName, false, loader);
			if (!hasInterface(clz, Secondary.class))
				throw new InvalidUsageException("cannot put to secondary that is not a secondary");
			List<String> fieldNames = (List<String>) Reflection.callStatic(clz, "fieldNames", new Object[] { cx });
			// Here args[2] is a TypeOf to match by, not a field list, though the catalogue name is
			// built exactly as in secondaryKey.
			TypeOf forType = (TypeOf)args[2];
			URIBuilder skuri = new URIBuilder(aid);
			skuri.setScheme("seckey");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new GetSecondaryByType(cx, nameProvider, catalogueName, fieldNames, forType, dh));
			r.logic("doGet");
			r.whenRolledBack("sendFailure");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		} 
		return null;
	}

	// An object stored as owned by another user (its _security.ownedBy) may not be changed by this
	// one; arenas record no owner, so who may change one is still to be decided
	public void permissions(Relation r, String slot, ZiId user, String forId) {
		// The fetch is given a check that runs on the loaded object. A "_security" map whose
		// "ownedBy" differs from the user, by string form, raises a fatal error, as with ownedBy
		// "u1" and user "u2". A missing "_security", a non-map value, no "ownedBy", or a
		// non-wrapper object all pass unchecked. The object is returned in every case, so the slot
		// is still filled.
		r.get(slot, forId, obj -> {
			Object sec = obj instanceof FieldsContainerWrapper ? ((FieldsContainerWrapper) obj).get("_security") : null;
			Object owner = sec instanceof Map ? ((Map<?, ?>) sec).get("ownedBy") : null;
			if (owner != null && !owner.toString().equals(user.toString()))
				r.uow().fatalError(new InvalidUsageException(user + " may not change " + forId + ", which is owned by " + owner));
			return obj;
		});
	}

	/**
	 * True also when clz is intf itself.
	 */
	private boolean hasInterface(Class<?> clz, Class<?> intf) {
		// through a superclass or a superinterface too
		return intf.isAssignableFrom(clz);
	}
}
