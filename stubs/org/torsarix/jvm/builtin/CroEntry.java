// Stand-in for the FL runtime's crobag entry (it cannot be had here): a key and its value.
package org.torsarix.jvm.builtin;

public class CroEntry {
	public final String key;
	public Object val;

	public CroEntry(String key, Object val) {
		this.key = key;
		this.val = val;
	}
}
