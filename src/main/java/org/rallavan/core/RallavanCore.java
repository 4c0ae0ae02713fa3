package org.rallavan.core;

import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.gls.Relation;

public interface RallavanCore {
	/**
	 * Unlike saveCredential, this takes a UnitOfWork, so the new credential is created within the
	 * caller's unit of work.
	 */
	Credential newCredential(UnitOfWork uow, Relation rel, String type, String userid);

	/**
	 * Returns the identity and its persona together as one IdentityAndPersona value.
	 */
	IdentityAndPersona newIdentity(UnitOfWork uow, Relation p, String azhashns, String azhash);

	/**
	 * Returns void, so no persona is handed back directly to the caller.
	 */
	void getPersona(Relation rel, String indexns, ZiId pid);

	/*
	 * Takes secret and creates hash
	 * Either saves existing instance or creates new one
	 */
	void saveCredential(Relation rel, Credential cred);
}
