/*
 * Checked exception that carries only a message; GLSRelation throws it when a handler has no
 * method of a given name.
 */
package org.rallavan.tdastore.gls;

@SuppressWarnings("serial")
public class GLSException extends Exception {
	public GLSException(String msg) {
		super(msg);
	}
}
