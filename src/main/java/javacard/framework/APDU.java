package javacard.framework;

import java.util.Arrays;

/**
 * <code>APDU</code> class encapsulates ISO7816-4 APDU header bytes and command data in a single buffer
 * and keeps track of the current APDU state for incoming and outgoing data.
 */
public final class APDU {

	/**
	 * Last APDU constructed or filled by setData; the static accessors below read this instance.
	 */
	private static APDU thisAPDU;
	private boolean transactionSuccess = false;
	/**
	 * 65544 bytes leaves room for the largest extended command accepted below plus its header and
	 * Le bytes.
	 */
	private byte[] buffer = new byte[65544];
	private boolean setIncoming = false;
	private boolean setReceive = false;
	private boolean setOutgoing = false;
	private boolean setOutgoingNoChaining = false;
	private boolean setOutgoingLen = false;
	private boolean setOutgoingAndSend = false;
	private boolean proprietary = false;
	private boolean useLe = false;
	private boolean extendedLe = false;
	private boolean extendedLc = false;
	private boolean extendedLengthSupported = false;
	private int outLen = 0;
	private short state = STATE_INITIAL;
	private short protocol = 0;
	private byte[] data = new byte[] {};
	private int Le = 0;
	private int Lc = 0;
	/**
	 * 0xFF means no header has been parsed; every CLA check treats it as invalid.
	 */
	private byte CLA = (byte) 0xFF;

	/**
	 * Resets all transfer flags, then splits a command into header bytes in the buffer and body
	 * bytes in data, recording any Le. Proprietary or null data skips parsing and is stored
	 * unchanged, leaving the buffer untouched.
	 */
	public void setData(byte[] data, boolean proprietary, short protocol, boolean extendedLengthSupported) {
		thisAPDU = this;
		this.state = STATE_INITIAL;
		this.setIncoming= false;
		this.setReceive = false;
		this.setOutgoing = false;
		this.setOutgoingNoChaining = false;
		this.setOutgoingLen = false;
		this.setOutgoingAndSend = false;
		this.useLe = false;
		this.extendedLe = false;
		this.extendedLc = false;
		this.transactionSuccess = false;
		this.outLen = 0;
		this.CLA = (byte) 0xFF;
		this.proprietary = proprietary;
		this.protocol = protocol;
		this.extendedLengthSupported = extendedLengthSupported;

		int lc = 0;
		int headerlen = 5;

		if (!proprietary && data != null) {
			if(data.length < 4) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			// 261 is a 5-byte short header plus 255 data bytes plus a 1-byte Le.
			if (data.length > 261 && !extendedLengthSupported) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			if (data.length > 32776 && extendedLengthSupported) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			// strip a trailing Le field (short or extended) from the command
			if (data.length== 5) {
				Le = data[data.length - 1] & 0xff;
				useLe = true;
				byte[] newData = new byte[data.length - 1];
				System.arraycopy(data, 0, newData, 0, newData.length);
				data = newData;
			} else if (data.length == 6) {
				// A zero fifth byte marks an extended length; Le comes from the last two bytes.
				if (data[4] == 0) {
					extendedLe = true;
					Le = ((data[data.length - 2] & 0xff) * 256) + (data[data.length - 1] & 0xff);
					useLe = true;
					byte[] newData = new byte[data.length - 2];
					System.arraycopy(data, 0, newData, 0, newData.length);
					data = newData;
				} else {
					lc = data[4] & 0xff;
				}
			} else if (data.length == 7 && data[4] == 0) {
				extendedLe = true;
				Le = ((data[data.length - 2] & 0xff) * 256) + (data[data.length - 1] & 0xff);
				useLe = true;
				byte[] newData = new byte[data.length - 3];
				System.arraycopy(data, 0, newData, 0, newData.length);
				data = newData;
			} else if (data.length == 7) {
				lc = data[4] & 0xff;
				if (data.length == (headerlen + lc + 1)) {
					Le = data[data.length - 1] & 0xff;
					useLe = true;
					byte[] newData = new byte[data.length - 1];
					System.arraycopy(data, 0, newData, 0, newData.length);
					data = newData;
				}
			} else if (data.length > 7 && data[4] == 0) {
				// Extended layout is 4 header bytes, a 00 byte and a 2-byte Lc. Example: Lc 0x0100
				// with a 2-byte Le gives 7 + 256 + 2 = 265 bytes.
				extendedLc = true;
				headerlen = 7;
				lc = ((data[5] & 0xff) * 256) + (data[6] & 0xff);
				if (data.length == (headerlen + lc + 2)) {
					extendedLe = true;
					Le = ((data[data.length - 2] & 0xff) * 256) + (data[data.length - 1] & 0xff);
					useLe = true;
					byte[] newData = new byte[data.length - 2];
					System.arraycopy(data, 0, newData, 0, newData.length);
					data = newData;
				}
			} else if (data.length > 7) {
				lc = data[4] & 0xff;
				if (data.length == (headerlen + lc + 1)) {
					Le = data[data.length - 1] & 0xff;
					useLe = true;
					byte[] newData = new byte[data.length - 1];
					System.arraycopy(data, 0, newData, 0, newData.length);
					data = newData;
				} else if (data.length == (headerlen + lc + 2)) {
					extendedLe = true;
					Le = ((data[data.length - 2] & 0xff) * 256) + (data[data.length - 1] & 0xff);
					useLe = true;
					byte[] newData = new byte[data.length - 2];
					System.arraycopy(data, 0, newData, 0, newData.length);
					data = newData;
				}
			}

			if (!extendedLengthSupported && (extendedLe || extendedLc)) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			// After Le is stripped, a body must exactly follow the header; any other length is
			// rejected.
			if (lc > 0 && data.length != (lc + headerlen)) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			// A command with no body must be the 4 bare header bytes once Le is removed.
			if (lc == 0 && data.length != 4) {
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			// set header bytes
			int x = 0;
			int y = 0;

			// Clearing the whole buffer keeps bytes of the previous command from showing through;
			// with no Lc byte, buffer[4] stays 0.
			Arrays.fill(buffer, (byte) 0x00);
			// Moves up to headerlen bytes into the buffer; what remains in data is the command
			// body only.
			while (x < buffer.length && data.length > 0 && y < headerlen) {
				if (x == 0) {
					CLA = data[0];
				}
				buffer[x++] = data[0];
				byte[] newData = new byte[data.length - 1];
				System.arraycopy(data, 1, newData, 0, newData.length);
				data = newData;
				y++;
			}
		}
		// data now holds only the body, consumed later by the receive methods.
		this.data = data;
	}

	/**
	 * Returns the data currently held by the <code>APDU</code> object
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Returns current state of the <code>APDU</code> object
	 * @return the state as <code>STATE_*</code>
	 */
	public short getState() {
		return state;
	}

	/**
	 * Returns <code>getTransactionSuccess()</code> value
	 * @return <code>true</code> if transaction has succeeded
	 */
	public boolean getTransactionSuccess() {
		return transactionSuccess;
	}

	/**
	 * Sets success flag for the transaction to <b>true</b>.
	 */
	public void setTransactionSuccess() {
		transactionSuccess = true;
	}

	public APDU() {
		thisAPDU = this;
	}

	/**
	 * Returns the APDU buffer
	 * @return the APDU buffer
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Always returns 1, meaning incoming APDU blocks are 1 byte long
	 * @return The value 1
	 */
	public static short getInBlockSize() {
		return 1;
	}

	/**
	 * Always returns 258, meaning outgoing APDU blocks are 258 bytes long
	 * @return The value 258
	 */
	public static short getOutBlockSize() {
		return 258;
	}

	/**
	 * Returns the protocol being used to communicate with the card
	 * @return the protocol of the current APDU
	 */
	public static byte getProtocol() {
		return (byte)thisAPDU.protocol;
	}

	/**
	 * Returns node address
	 * @return always will be zero
	 */
	public byte getNAD() {
		return T0_NAD;
	}

	/**
	 * Prepares this <code>APDU</code> object for sending response data, clears the held data,
	 * sets the state to <code>STATE_OUTGOING</code> and returns the expected response length:
	 * <ul><li>0 if no <code>Le</code> field was present,
	 * <li>32767 (0x7FFF) if an extended <code>Le</code> of zero was present,
	 * <li>256 if a short <code>Le</code> of zero was present,
	 * <li>otherwise the value of <code>Le</code>.</ul>
	 * @return Le value as described above
	 * @throws javacard.framework.APDUException ILLEGAL_USE if outgoing transfer was already set
	 */
	public short setOutgoing() throws APDUException {
		// Only one outgoing setup is allowed per command.
		if(this.setOutgoing || this.setOutgoingNoChaining) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		this.setOutgoing = true;
		// Clearing data turns it into the response accumulator that the send methods append to.
		this.data = new byte[0];
		this.state = STATE_OUTGOING;
		if(!useLe) {
			return 0;
		}
		// An Le of zero means the maximum: 32767 when extended, 256 when short.
		if(extendedLe && Le == 0) {
			return (short) 32767;
		}
		if(Le == 0) {
			return (short) 256;
		}
		return (short) Le;
	}

	/**
	 * Same as <code>setOutgoing()</code>, but additionally marks the outgoing transfer as not using chaining.
	 * @return <code>Le</code> - 0 if no <code>Le</code> field was present, 32767 for an extended <code>Le</code> of zero,
	 * 256 for a short <code>Le</code> of zero, otherwise the value of <code>Le</code>.
	 * @throws APDUException ILLEGAL_USE if outgoing transfer was already set
	 */
	public short setOutgoingNoChaining() throws APDUException {
		if(this.setOutgoing || this.setOutgoingNoChaining) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		this.setOutgoingNoChaining = true;
		this.setOutgoing = true;
		this.data = new byte[0];
		this.state = STATE_OUTGOING;
		if(!this.useLe) {
			return 0;
		}
		if(extendedLe && Le == 0) {
			return (short) 32767;
		}
		if(Le == 0) {
			return (short) 256;
		}
		return (short) Le;
	}

	/**
	 * Sets the number of bytes to be transmitted in the response data.
	 * The method <code>setOutgoing</code> must first be invoked.
	 * @param len - total number of bytes that will be transmitted
	 * @throws APDUException ILLEGAL_USE if already called or <code>setOutgoing</code> was not called,
	 * BAD_LENGTH if len is greater than 256 (32767 with extended length support)
	 */
	public void setOutgoingLength(short len) throws APDUException {
		if(this.setOutgoingLen || !setOutgoing) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		// len is read as unsigned, so a negative short counts as a large length and is rejected.
		if(!extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 256)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		if(extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 32767)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		this.setOutgoingLen = true;
		this.state = STATE_OUTGOING_LENGTH_KNOWN;
		// sendBytes and sendBytesLong compare the accumulated response against this total.
		this.outLen = (len&0xffff);
	}

	/**
	 * Copies the remaining command data into the buffer beginning at the offset specified,
	 * followed by the <code>Le</code> bytes if all data fit.
	 * @param bOff - offset in this APDU object's buffer where to begin receiving data.
	 * @return the number of data bytes copied into the buffer
	 * @throws APDUException ILLEGAL_USE if incoming data was not set up or outgoing transfer is set,
	 * BUFFER_BOUNDS if bOff is outside the buffer
	 */
	public short receiveBytes(short bOff) throws APDUException {
		// Requires setIncomingAndReceive to have run first and no outgoing setup.
		if(!setIncoming || !setReceive || setOutgoing || setOutgoingNoChaining) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		int x = bOff&0xffff;
		if(x < 0 || x > (buffer.length-1)) {
			APDUException.throwIt(APDUException.BUFFER_BOUNDS);
		}
		int y = 0;
		// Each copied byte is removed from data, so repeated calls continue where the last one
		// stopped.
		while(x < buffer.length && data.length > 0) {
			buffer[x++] = data[0];
			byte[] newData = new byte[data.length - 1]; 
			System.arraycopy(data, 1, newData, 0, newData.length);
			data = newData;
			y++;
		}
		// Le bytes are written after the body only once all body bytes fit; otherwise the state
		// stays partial.
		if(data.length == 0) {
			if(useLe && extendedLe) {
				if(x < buffer.length) {
					buffer[x++] = (byte) ((Le&0xFF00)>>8);
					if(x < buffer.length) {
						buffer[x++] = (byte) Le;
						state = STATE_FULL_INCOMING;
					} else {
						state = STATE_PARTIAL_INCOMING;
					}
				} else {
					state = STATE_PARTIAL_INCOMING;
				}
			} else if(useLe) {
				if(x < buffer.length) {
					buffer[x++] = (byte) Le;
					state = STATE_FULL_INCOMING;
				} else {
					state = STATE_PARTIAL_INCOMING;
				}
			} else {
				if(x < buffer.length) {
					buffer[x++] = (byte) Le;
				}
				state = STATE_FULL_INCOMING;
			}
		} else {
			state = STATE_PARTIAL_INCOMING;
		}
	    // Lc records only the bytes copied in this call, which getIncomingLength then reports.
	    this.Lc = y;
		return (short) (y&0xffff);
	}

	/**
	 * Prepares this <code>APDU</code> object for receipt of incoming data and copies the command data
	 * into the buffer after the header (at offset 0 for proprietary APDUs), followed by the <code>Le</code> bytes.
	 * @return the number of data bytes copied into the buffer
	 * @throws APDUException ILLEGAL_USE if incoming or outgoing transfer was already set, or if the buffer is too small
	 */
	public short setIncomingAndReceive() throws APDUException {
		if(setIncoming || setOutgoing) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		this.state = STATE_FULL_INCOMING;
		this.setIncoming = true;
		this.setReceive = true;
		// The body goes after the 5-byte header, after 7 bytes with an extended Lc, or at 0 for
		// proprietary data.
		int x = ISO7816.OFFSET_CDATA;
		if(extendedLc) {
			x = 7;
		}
		if(proprietary) {
			x = 0;
		}
		int y = 0;
		while(x < buffer.length && data.length > 0) {
			buffer[x++] = data[0];
			byte[] newData = new byte[data.length - 1]; 
			System.arraycopy(data, 1, newData, 0, newData.length);
			data = newData;
			y++;
		}
		// Checked after the copy, so data has already been consumed when this throws.
		if(buffer.length < x+2) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		if(useLe && extendedLe) {
			buffer[x++] = (byte) ((Le&0xFF00)>>8); 
			buffer[x++] = (byte) Le;
		} else if(useLe) {
			buffer[x++] = (byte) Le;
		} else if(extendedLe) {
			buffer[x++] = (byte) 0;
			buffer[x++] = (byte) 0;
		} else {
			buffer[x++] = (byte) 0;
		}
		this.Lc = y;
	    return (short) (y&0xffff);
	}

	/**
	 * Appends part of or all of the data in this APDU object's buffer to the response data.
	 * @param bOff - offset in this APDU object's buffer from where to start sending the data
	 * @param len - length of the data to be transmitted
	 * @throws APDUException ILLEGAL_USE if the outgoing length was not set, <code>setOutgoingAndSend</code> was used
	 * or len is greater than the outgoing length; BUFFER_BOUNDS if bOff+len exceeds the buffer;
	 * BAD_LENGTH if len is greater than 256 (32767 with extended length support)
	 */
	public void sendBytes(short bOff, short len) throws APDUException {
		// The outgoing length must be set first, and one call may not exceed it.
		if(!setOutgoingLen || setOutgoingAndSend || (len&0xffff) > outLen) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		if((bOff&0xffff) < 0 || (len&0xffff) < 0 || (bOff&0xffff)+(len&0xffff) > buffer.length) {
			APDUException.throwIt(APDUException.BUFFER_BOUNDS);
		}
		if(!extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 256)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		if(extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 32767)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		// Appends to previously sent bytes; the state becomes full once the total equals the
		// outgoing length.
		byte[] newData = new byte[(len&0xffff)+data.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		System.arraycopy(buffer, (bOff&0xffff), newData, data.length, (len&0xffff));
		data = newData;
		if(data.length == outLen) {
			state = STATE_FULL_OUTGOING;
		} else {
			state = STATE_PARTIAL_OUTGOING;
		}
	}

	/**
	 * Appends part of or all of the data in the <code>outData</code> array to the response data.
	 * @param outData - byte array that contains data to be sent
	 * @param bOff - offset in outData from where to start sending the data
	 * @param len - length of the data to be transmitted
	 * @throws APDUException ILLEGAL_USE if the outgoing length was not set, <code>setOutgoingAndSend</code> was used
	 * or len is greater than the outgoing length; BUFFER_BOUNDS if bOff+len exceeds outData;
	 * BAD_LENGTH if len is greater than 256 (32767 with extended length support)
	 */
	public void sendBytesLong(byte[] outData, short bOff, short len) throws APDUException, SecurityException {
		if(!setOutgoingLen || setOutgoingAndSend || (len&0xffff) > outLen) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		if((bOff&0xffff) < 0 || (len&0xffff) < 0 || (bOff&0xffff)+(len&0xffff) > outData.length) {
			APDUException.throwIt(APDUException.BUFFER_BOUNDS);
		}
		if(!extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 256)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		if(extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 32767)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		byte[] newData = new byte[(len&0xffff)+data.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		System.arraycopy(outData, (bOff&0xffff), newData, data.length, (len&0xffff));
		data = newData;
		if(data.length == outLen) {
			state = STATE_FULL_OUTGOING;
		} else {
			state = STATE_PARTIAL_OUTGOING;
		}
	}

	/**
	 * Sets the transfer direction to outbound and sets the response data to <code>len</code> bytes
	 * of this APDU object's buffer starting at <code>bOff</code>.
	 * @param bOff - offset in this APDU object's buffer from where to start sending the data
	 * @param len - length of the data to be transmitted
	 * @throws APDUException ILLEGAL_USE if outgoing transfer was already set; BUFFER_BOUNDS if bOff+len exceeds the buffer;
	 * BAD_LENGTH if len is greater than 256 (32767 with extended length support)
	 */
	public void setOutgoingAndSend(short bOff, short len) throws APDUException {
		if(setOutgoing || setOutgoingAndSend) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
		if((bOff&0xffff) < 0 || (len&0xffff) < 0 || (bOff&0xffff)+(len&0xffff) > buffer.length) {
			APDUException.throwIt(APDUException.BUFFER_BOUNDS);
		}
		if(!extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 256)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		if(extendedLengthSupported && ((len&0xffff) < 0 || (len&0xffff) > 32767)) {
			APDUException.throwIt(APDUException.BAD_LENGTH);
		}
		// Sets the response in one step, replacing anything queued, and marks the transfer full.
		this.setOutgoingAndSend = true;
		this.setOutgoing = true;
		this.state = STATE_FULL_OUTGOING;
		byte[] newData = new byte[(len&0xffff)];
		System.arraycopy(buffer, (bOff&0xffff), newData, 0, (len&0xffff));
		data = newData;
	}

	/**
	 * Returns the current APDU state
	 * @return the state as <code>STATE_*</code>
	 */
	public byte getCurrentState() {
		return (byte)state;
	}

	/**
	 * Returns the currently processed APDU command
	 * @return APDU currently being processed
	 * @throws SecurityException
	 */
	public static APDU getCurrentAPDU() throws SecurityException {
		return thisAPDU;
	}

	/**
	 * Returns the buffer of the APDU currently being processed
	 * @return The underlying APDU buffer array
	 * @throws SecurityException
	 */
	public static byte[] getCurrentAPDUBuffer() throws SecurityException {
		return thisAPDU.buffer;
	}

	/**
	 * Returns the logical channel from the CLA of the APDU currently being processed
	 * @return always zero
	 */
	public static byte getCLAChannel() {
		return (byte) 0;
	}

	/**
	 * Checks whether an extension may be requested for the current APDU.
	 * @throws APDUException ILLEGAL_USE if the outgoing transfer was set without chaining
	 */
	public static  void waitExtension() throws APDUException {
		// Only a transfer set with setOutgoingNoChaining forbids the request.
		if(thisAPDU.setOutgoingNoChaining) {
			APDUException.throwIt(APDUException.ILLEGAL_USE);
		}
	}

	/**
	 * Checks if the command header is a part of a command chain.
	 * @return true if the CLA is valid and its chaining bit (0x10) is set.
	 */
	public boolean isCommandChainingCLA() {
		// Invalid CLAs (top bits 001 or the 0xFF sentinel) never report chaining.
		if(((short)(CLA & 0xff) & 0xE0) == 0x20 || ((short)(CLA & 0xff) == 0xFF) || ((short)(CLA & 0xff) & 0x10) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if secure messaging is used in the command apdu header.
	 * @return true if the CLA is valid and one of its secure messaging bits (0x0C) is set.
	 */
	public boolean isSecureMessagingCLA() {
		// Same validity rule as chaining, then tests the 0x0C secure messaging bits.
		if(((short)(CLA & 0xff) & 0xE0) == 0x20 || ((short)(CLA & 0xff) == 0xFF) || ((short)(CLA & 0xff) & 0xC) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if CLA is ISO 7816-4 interindustry.
	 * @return <em>true</em> if CLA is ISO 7816-4 interindustry; <em>false</em> otherwise.
	 */
	public boolean isISOInterindustryCLA() {
		// Bit 0x80 clear marks interindustry; the 0xFF sentinel therefore reports false.
		if(((short)(CLA & 0xff) & 0x80) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the CLA byte is valid.
	 * @return <I>false</I> if the CLA is 0xFF or its upper three bits are 001; otherwise <I>true</I>
	 */
	public boolean isValidCLA() {
		if(((short)(CLA & 0xff) & 0xE0) == 0x20 || ((short)(CLA & 0xff) == 0xFF)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the number of command data bytes received by the last receive call.
	 *  @return the number of bytes in the APDU data field.
	 *  @throws javacard.framework.APDUException ILLEGAL_USE if outgoing transfer is set, or if <code>setIncomingAndReceive()</code> has not been called yet.
	 */
	public short getIncomingLength() {
		if(setOutgoing || setOutgoingNoChaining || !setIncoming || !setReceive) {
			throw new APDUException(APDUException.ILLEGAL_USE);
		}
		return (short)(Lc&0xffff);
	}

	/**
	 * Returns the offset to the start of the CDATA (Command data field portion of APDU):
	 * 7 for an extended Lc, otherwise 5.
	 * @return the offset of the command data in the buffer
	 * @throws APDUException ILLEGAL_USE if outgoing transfer is set, or if setIncomingAndReceive() has not been called yet.
	 */
	public short getOffsetCdata() {
		if(setOutgoing || setOutgoingNoChaining || !setIncoming || !setReceive) {
			throw new APDUException(APDUException.ILLEGAL_USE);
		}
		// Matches the offset setIncomingAndReceive used for non-proprietary commands.
		if(extendedLc) {
			return (short) 7;
		}
		return (short) 5;
	}

	public static final byte PROTOCOL_T0								= (byte) 0x00; /**< T0 I/O protocol */
	public static final byte PROTOCOL_T1								= (byte) 0x01; /**< T1 I/O protocol */
	public static final byte PROTOCOL_MEDIA_NFC							= (byte) 0x80; /**< NFC I/O protocol */
	public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_A			= (byte) 0x80; /**< Contactless Type A I/O protocol */
	public static final byte PROTOCOL_MEDIA_DEFAULT						= (byte) 0x00; /**< Default media I/O protocol */
	public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_B			= (byte) 0x90; /**< Contactless Type B I/O protocol */
	public static final byte PROTOCOL_MEDIA_SOCKET						= (byte) 0x10; /**< Socket I/O protocol */
	public static final byte PROTOCOL_MEDIA_SOFT						= (byte) 0x20; /**< Software I/O protocol */
	public static final byte PROTOCOL_MEDIA_USB							= (byte) 0xa0; /**< USB I/O protocol */
	public static final byte PROTOCOL_SERVER							= (byte) 0x30; /**< Generic server I/O protocol */
	public static final byte PROTOCOL_MEDIA_MASK						= (byte) 0xf0; /**< Media mask I/O protocol */
	public static final byte PROTOCOL_TYPE_MASK							= (byte) 0x0f; /**< Protocol type mask I/O protocol */

	public static final byte STATE_INITIAL								= (byte) 0x00; /**< Initial state */
	public static final byte STATE_PARTIAL_INCOMING						= (byte) 0x01; /**< Partial incoming, set by receiveBytes() */
	public static final byte STATE_FULL_INCOMING						= (byte) 0x02; /**< Full incoming, set by setIncomingAndReceive() and receiveBytes() */
	public static final byte STATE_OUTGOING								= (byte) 0x03; /**< Outgoing, set by setOutgoing() */ 
	public static final byte STATE_OUTGOING_LENGTH_KNOWN				= (byte) 0x04; /**< Outgoing length known, set by setOutgoingLength() */
	public static final byte STATE_PARTIAL_OUTGOING						= (byte) 0x05; /**< Partial outgoing, set by sendBytes */
	public static final byte STATE_FULL_OUTGOING						= (byte) 0x06; /**< Full outgoing, set by sendBytes */

	public static final byte STATE_ERROR_NO_T0_REISSUE					= (byte) 0xfc; /**< Error - no T=0 reissue */
	public static final byte STATE_ERROR_IO								= (byte) 0xfd; /**< Error - I/O */
	public static final byte STATE_ERROR_T1_IFD_ABORT					= (byte) 0xfe; /**< Error - T=1 IFD abort */
	public static final byte STATE_ERROR_NO_T0_GETRESPONSE				= (byte) 0xff; /**< Error - no T=0 GETRESPONSE */

	private static final short T0_IBS									= (short) 1;
	private static final short T0_OBS									= (short) 258;
	private static final byte T0_NAD									= (byte) 0x00;

}
