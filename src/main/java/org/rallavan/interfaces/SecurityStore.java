package org.rallavan.interfaces;

import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.gls.Relation;

/**
 * Only the methods that create or bind a session take a UnitOfWork; the lookups, touch and delete
 * take just a Relation.
 */
public interface SecurityStore {
	/**
	 * Constructs a new token in the in-memory cache and stores it "live"
	 * InMem:
	 *   New token, validated "live"
	 * In DB
	 *   New token, validated
	 */
	void newSessionToken(UnitOfWork uow, Relation p);

	/**
	 * Binds a credential to a session.
	 * InMem
	 *   Bind sessionId to credential in memory
	 *   Put sessionId on SESSION table
	 * In DB
     *   Find persona by credential. Verify check token is "live".
	 *   Association between them gets put on SESSION table
	 */
	void bindSessionToCredential(UnitOfWork uow, String sessionId, String credId);

	/**
	 * Gets a non-security object from a token, with checking
	 */
	void getTokenSecret(Relation p, String slot, String sessionId);

	/**
	 * Has no return value, like getTokenSecret; any token state is not returned directly.
	 */
	void getTokenState(Relation p, String slot, String sessionId);

	/**
	 * Binds an Identity onto a token.
	 */
	void bindSessionToIdentity(UnitOfWork uow, String sessionId, Identity identity);

	/**
	 * Deletes the token It won't be validated without logging in again.
	 * InMem
	 *   Clears memory
	 *   Remove from SESSION table
	 * In DB
	 *  Retrieve from SESSION table
	 * In fact two options : get and get&delete
	 */
	void deleteToken(Relation p, String sessionId);

	/**
	 * Gets the credential if it exists
	 */
	void getCredentialFor(Relation p, String sessionId, String credId);

	/**
	 * Verifies if the session exists and updates its "last active" time
	 */
	void touchToken(Relation p, String currentSession);

	/**
	 * Get Identity if it exists
	 * InMem
	 *    Get Identity out of memory
	 * In DB
	 *    Get Identity out of SESSION ... and use it.
	 */
	void getIdentityFor(Relation p, String sessionId, String fldname);

	/**
	 * Takes a ZiId, whereas getIdentityFor takes a field name.
	 */
	void getIdentity(Relation p, String sessionId, ZiId id);
}
