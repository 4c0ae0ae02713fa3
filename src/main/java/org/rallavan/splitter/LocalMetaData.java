/*
 * Collects one card's or item's field names and types; JsoupSplitter checks has before set, then
 * saves toJSON as that entry's .json.
 */
package org.rallavan.splitter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Field name to type string, e.g. {"title":"content"}.
 */
public class LocalMetaData {
	private JSONObject jo = new JSONObject();

	public boolean has(String key) {
		return this.jo.has(key);
	}

	public void set(String pid, String type) throws JSONException {
		// put replaces an existing key, so duplicates are caught by the has check.
		this.jo.put(pid, type);
	}

	public String toJSON() {
		return this.jo.toString();
	}
}
