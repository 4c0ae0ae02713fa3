/*
 * Relation handler that finds a record through a secondary key and reports it to a DataHandler.
 * doGet builds the key, asks the relation for the "record" slot, names determineOutcome as the
 * next step and subscribes the handler to that key. determineOutcome either names sendMissing, or
 * fetches the entity the entry points to and names sendValue. Both end by calling success.
 * sendFailure passes a transaction error to the handler as a string.
 */
package org.rallavan.services.datastore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.List;

import org.torsarix.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.jvm.LoggingIdempotentHandler;
import org.pelmeren.exceptions.InvalidUsageException;
import org.pelmeren.exceptions.NotImplementedException;

public class GetSecondaryKey implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final String catalogueName;
	private final List<String> fieldNames;
	private final List<String> fields;
	private final DataHandler dh;

	public GetSecondaryKey(FLEvalContext cx, HandlerNameProvider nameProvider, String catalogueName, List<String> fieldNames, List<String> fields, DataHandler dh) {
		this.cx = cx;
		this.catalogueName = catalogueName;
		this.fieldNames = fieldNames;
		this.fields = fields;
		this.dh = dh;
	}

	public void doGet(Relation r) throws GLSException {
		String key = catalogueName;
		logger.info("cat = " + catalogueName);
		try {
			// A null fieldNames list means the catalogue is meant to be queried by type, so the
			// call is rejected.
			if (fieldNames == null) {
				throw new InvalidUsageException("use bytype on " + catalogueName);
			} else if (fieldNames.size() == fields.size()) {
				for (String s : fields) {
					if (s == null || s.length() == 0) {
						// TODO: this should probably be considered a fatal programming error
						dh.failure(cx, "invalid key field");
						// Returning here skips the get, the logic step and the subscription, so
						// the handler sees only the failure.
						return;
					}
					// Each field is URL-encoded and appended with a slash. For example, catalogue
					// "users" with fields "a b" and "x" gives the key "users/a+b/x".
					key += "/" + URLEncoder.encode(s, "UTF-8");
				}
			} else {
				throw new NotImplementedException("should report an error");
			}
		} catch (UnsupportedEncodingException e) {
			dh.failure(cx, e.toString());
		}
		logger.info("get secondary key for " + key);
		r.get("record", key);
		r.logic("determineOutcome");
		// Registers the handler for later changes to this key, in addition to the one-off outcome.
		r.subscribe(key, dh);
	}
	
	public void determineOutcome(Relation r, @Slot("record") SecondaryKeyEntry ske) throws GLSException {
		logger.info("get secondary key for " + catalogueName + ":" + fieldNames + ":" + fields + " returned " + ske);
		// No entry in the catalogue for this key.
		if (ske == null) {
			r.logic("sendMissing");
		} else {
			// The entry holds only a pointer, so the target entity is loaded into the "entity"
			// slot for sendValue.
			r.get("entity", ske.pointsTo().toString());
			r.logic("sendValue");
		}
	}
	
	public void sendMissing() {
		// TODO: create idempotent handler
		dh.missing(cx, new Object[] { new LoggingIdempotentHandler() });
		dh.success(cx);
	}
	
	// TODO: do I really want to be doing this translation in services instead of handling it in the store?  We may have other use cases
	public void sendValue(@Slot("entity") Object entity) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// TODO: create idempotent handler
		dh.value(cx, new Object[] { SubscribeTo.translate(cx, entity), new LoggingIdempotentHandler() });
		dh.success(cx);
	}
	
	public void sendFailure(TxError err) {
		dh.failure(cx, err.toString());
	}

}
