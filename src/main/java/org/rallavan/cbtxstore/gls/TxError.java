package org.rallavan.cbtxstore.gls;

/**
 * Why a unit of work rolled back; whenRolledBack methods receive it.
 */
@SuppressWarnings("serial")
public class TxError extends RuntimeException {
	public TxError(Throwable cause) {
		super(cause.toString(), cause);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
