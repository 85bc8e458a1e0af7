package javacard.framework;

/**
 * <code>ISOException</code> carries an ISO 7816-4 status word as its reason code.
 */
public class ISOException extends CardRuntimeException {

	/**
	 * Constructs an <code>ISOException</code> with the given status word
	 * @param sw - the ISO 7816-4 status word
	 */
	public ISOException(short sw) {
		// The status word is the reason code.
		super(sw);
	}

	/**
	 * Throws an <code>ISOException</code> with the given status word
	 * @param sw - the ISO 7816-4 status word
	 */
	public static void throwIt(short sw) throws ISOException {
		// Always throws, like APDUException.throwIt.
		throw new ISOException(sw);
	}

}
