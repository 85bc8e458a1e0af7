package javacard.framework;

/**
 * <code>ISO7816</code> holds the ISO 7816-4 constants the framework uses.
 */
public interface ISO7816 {

	/** Offset of the command data in the APDU buffer */
	public static final byte OFFSET_CDATA = 5;

	/** Status word: wrong length */
	public static final short SW_WRONG_LENGTH = (short) 0x6700;

}
