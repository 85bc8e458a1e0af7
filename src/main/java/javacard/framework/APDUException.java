package javacard.framework;

/**
 * <code>APDUException</code> reports a misuse of the <code>APDU</code> class.
 */
public class APDUException extends CardRuntimeException {

	/** A method was called out of order or the transfer direction does not allow it */
	public static final short ILLEGAL_USE = 1;
	/** An offset and length reach past the end of a buffer */
	public static final short BUFFER_BOUNDS = 2;
	/** A length is larger than the transfer allows */
	public static final short BAD_LENGTH = 3;

	/**
	 * Constructs an <code>APDUException</code> with the specified reason
	 * @param reason - the reason code
	 */
	public APDUException(short reason) {
		// The reason is one of the codes above.
		super(reason);
	}

	/**
	 * Throws an <code>APDUException</code> with the given reason code
	 * @param reason - the reason code
	 */
	public static void throwIt(short reason) throws APDUException {
		// Always throws. A caller still needs a return or throw after it to satisfy the compiler.
		throw new APDUException(reason);
	}

}
