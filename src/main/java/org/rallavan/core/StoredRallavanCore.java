/*
 * newIdentity draws three ids in sequence and builds an identity and a persona that name each
 * other, plus an arena with one bench. It creates all three through the caller's relation.
 * newCredential only builds the id and object; saveCredential stores it separately. getPersona
 * only asks the relation for the persona and returns nothing.
 */
package org.rallavan.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.torsarix.jvm.FLEvalContext;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.fl.IdentityAndPersonaPair;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMCredential;
import org.rallavan.core.fl.JVMIdentity;
import org.rallavan.core.fl.JVMPersona;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;

/**
 * Credentials, identities and personas kept in the storage through the caller's relation.
 * Credentials and identities belong to no one domain, so their ids are in "cross.domain".
 */
public class StoredRallavanCore implements RallavanCore {
	private final ZiIdFactory factory;

	public StoredRallavanCore(@Param("idfactory") ZiIdFactory factory) {
		this.factory = factory;
	}

	@Override
	public Credential newCredential(UnitOfWork uow, Relation rel, String type, String userid) {
		// The userid is URL-encoded so characters such as '/' cannot split the id path.
		// StoredSecurityStore encodes a credential id the same way when it looks the credential
		// up.
		ZiId id = factory.simple("security", "cross.domain", "credential", URLEncoder.encode(userid, StandardCharsets.UTF_8));
		// Nothing is stored here; the credential is kept only once saveCredential is called.
		return new JVMCredential(id, userid);
	}

	@Override
	public IdentityAndPersona newIdentity(UnitOfWork uow, Relation p, String azhashns, String azhash) {
		ZiId iid = factory.nextInSequence("data", "cross.domain", "identity");
		ZiId pid = factory.nextInSequence("data", "cross.domain", "persona");
		ZiId aid = factory.nextInSequence("data", "cross.domain", "arena");
		JVMIdentity identity = new JVMIdentity(iid, pid, aid);
		JVMPersona persona = new JVMPersona(pid, iid);
		// the personal arena, with the bench "me" that entities attached to it stand on
		JVMArena arena = new JVMArena((FLEvalContext) uow);
		// The bench id is the arena id with the segment "me" appended, so an arena path /arena/7
		// gives the bench path /arena/7/me.
		arena.set("benches", Map.of("me", ZiIdURI.fromString(aid.toString()).append("me").toString()));
		p.create(iid.toString(), identity);
		p.create(pid.toString(), persona);
		p.create(aid.toString(), arena);
		return new IdentityAndPersonaPair(identity, persona);
	}

	@Override
	public void getPersona(Relation rel, String indexns, ZiId pid) {
		rel.get(indexns, pid.toString());
	}

	@Override
	public void saveCredential(Relation rel, Credential cred) {
		// Only a JVMCredential can be saved, since its id is read through this cast. upsert writes
		// whether or not a record exists under that key.
		rel.upsert(((JVMCredential) cred).ziid().toString(), cred);
	}
}
