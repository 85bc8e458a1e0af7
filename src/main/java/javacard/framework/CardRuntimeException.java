package javacard.framework;

/**
 * <code>CardRuntimeException</code> carries a numerical reason code.
 */
public class CardRuntimeException extends RuntimeException {

	/**
	 * Each instance keeps its own reason code.
	 */
	private short code;

	/**
	 * Throws a <code>CardRuntimeException</code> with the given reason code
	 * @param reason - the reason code
	 */
	public static void throwIt(short reason) throws CardRuntimeException {
		throw new CardRuntimeException(reason);
	}

	/**
	 * Constructs a <code>CardRuntimeException</code> with the specified reason
	 * @param reason to be assigned to the exception
	 * @see #getReason
	 */
	public CardRuntimeException(short reason) {
		code = reason;
	}

	/**
	 * Sets the reason that is encapsulated with this exception
	 * @param reason as a short to be associated with this exception
	 * @see #getReason()
	 */
	public void setReason(short reason) {
		code = reason;
	}

	/**
	 * Returns the numerical reason code
	 * @return reason for the exception as a short
	 * @see #setReason(short)
	 */
	public short getReason() {
		return code;
	}

}
