package org.rallavan.services.datastore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.torsarix.jvm.FLEvalContext;
import org.torsarix.jvm.builtin.Crobag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CrobagUpdateHandler;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.jvm.LoggingIdempotentHandler;
import org.pelmeren.exceptions.WrappedException;

/**
 * Gives the entries of a secondary index whose keys start with the field values given, as a
 * crobag from each key to the id of its entity (or missing if the index has none), then keeps the
 * handler subscribed to the index, so it is told of keys added and removed.
 */
public class GetSecondaryIndex implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final String catalogueName;
	private final List<String> fields;
	private final CrobagUpdateHandler ch;

	public GetSecondaryIndex(FLEvalContext cx, HandlerNameProvider nameProvider, String catalogueName, List<String> fields, CrobagUpdateHandler ch) {
		this.cx = cx;
		this.catalogueName = catalogueName;
		this.fields = fields;
		this.ch = ch;
	}

	public void doGet(Relation r) throws GLSException {
		logger.info("get secondary index " + catalogueName + " for " + fields);
		r.get("index", catalogueName);
		r.logic("sendCrobag");
		r.subscribe(catalogueName, ch);
	}

	@SuppressWarnings("unchecked")
	public void sendCrobag(@Slot("index") Object index) {
		String prefix = "";
		try {
			if (fields != null)
				for (String f : fields)
					prefix += URLEncoder.encode(f, "UTF-8") + "/";
		} catch (UnsupportedEncodingException ex) {
			throw WrappedException.wrap(ex);
		}
		Crobag crobag = new Crobag();
		if (index != null)
			for (Map.Entry<String, String> me : ((Map<String, String>) index).entrySet())
				if ((me.getKey() + "/").startsWith(prefix))
					crobag.insert(cx, new Object[] { me.getKey(), ZiIdURI.fromString(me.getValue()) });
		if (!crobag.iterator().hasNext())
			ch.missing(cx, new Object[] { new LoggingIdempotentHandler() });
		else
			ch.present(cx, new Object[] { crobag, new LoggingIdempotentHandler() });
		ch.success(cx);
	}

	public void sendFailure(TxError err) {
		ch.failure(cx, err.toString());
	}
}
