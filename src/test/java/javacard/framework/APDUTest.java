/*
 * Checks how APDU parses short and extended command lengths and how it enforces the order of
 * receive and send calls. Each test feeds raw command bytes through setData, then reads back
 * lengths, offsets, states, sent data and the reasons carried by ISOException and APDUException.
 */
package javacard.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class APDUTest {

    /**
     * Narrows each int to a byte, so hex literals above 0x7F need no casts: 0xCA becomes (byte)
     * -54.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Gives the reason of the ISOException that setData throws while parsing command, or 0 when
     * setData accepts it; the tests pass true for extended only with extended-length commands.
     */
    private static short wrongLengthOf(byte[] command, boolean extended) {
        try {
            new APDU().setData(command, false, (short) 0, extended);
        } catch (ISOException e) {
            return e.getReason();
        }
        return 0;
    }

    /**
     * Runs action and gives the reason of the APDUException it throws; if it throws none the test
     * fails, and fail throws, so the return 0 is never reached.
     */
    private static short apduErrorOf(Runnable action) {
        try {
            action.run();
        } catch (APDUException e) {
            return e.getReason();
        }
        fail("no APDUException");
        return 0;
    }

    @Test
    public void shortCommandWithLcAndLeIsSplitIntoHeaderBodyAndLe() {
        APDU apdu = new APDU();
        // Header 80 CA 01 02, Lc 03, data AA BB CC, then Le 10: the data starts at offset 5, and
        // the buffer holds all 9 bytes unchanged.
        apdu.setData(bytes(0x80, 0xCA, 0x01, 0x02, 0x03, 0xAA, 0xBB, 0xCC, 0x10), false, (short) 0, false);
        assertEquals(3, apdu.setIncomingAndReceive());
        assertEquals(3, apdu.getIncomingLength());
        assertEquals(5, apdu.getOffsetCdata());
        assertArrayEquals(bytes(0x80, 0xCA, 0x01, 0x02, 0x03, 0xAA, 0xBB, 0xCC, 0x10),
                Arrays.copyOf(apdu.getBuffer(), 9));
        // setOutgoing gives the Le byte, 0x10 = 16.
        assertEquals(0x10, apdu.setOutgoing());
        assertEquals(APDU.STATE_OUTGOING, apdu.getState());

        // an Lc of 128 to 255 is unsigned
        byte[] command = new byte[5 + 200 + 1];
        // The command is 5 header bytes, 200 zero data bytes and Le 0x20, 206 bytes in all; 200
        // stored in a byte reads as -56 if taken as signed.
        command[4] = (byte) 200;
        command[command.length - 1] = 0x20;
        apdu.setData(command, false, (short) 0, false);
        assertEquals(200, apdu.setIncomingAndReceive());
        assertEquals(0x20, apdu.setOutgoing());
    }

    @Test
    public void leOfZeroMeansTheLargestResponse() {
        APDU apdu = new APDU();
        apdu.setData(bytes(0x00, 0xB0, 0x00, 0x00, 0x00), false, (short) 0, false);
        assertEquals(256, apdu.setOutgoing());
        // Extended form: a 00 marker, then a two-byte Le of 00 00; the test expects 32767, the
        // largest short, as the maximum.
        apdu.setData(bytes(0x00, 0xB0, 0x00, 0x00, 0x00, 0x00, 0x00), false, (short) 0, true);
        assertEquals(32767, apdu.setOutgoing());
        // A four-byte header alone carries no Le, so setOutgoing gives 0.
        apdu.setData(bytes(0x00, 0xB0, 0x00, 0x00), false, (short) 0, false);
        assertEquals(0, apdu.setOutgoing());
    }

    @Test
    public void extendedCommandNeedsExtendedLengthSupport() {
        // Header 00 DA 00 00, a 00 marker at offset 4, two-byte Lc 01 2C = 300, 300 data bytes
        // from offset 7 starting with 55, then two-byte Le 01 00 = 256: 7 + 300 + 2 = 309 bytes.
        byte[] command = new byte[7 + 300 + 2];
        command[1] = (byte) 0xDA;
        command[5] = 0x01;
        command[6] = 0x2C;
        command[7] = 0x55;
        command[command.length - 2] = 0x01;
        command[command.length - 1] = 0x00;
        APDU apdu = new APDU();
        apdu.setData(command, false, (short) 0, true);
        assertEquals(300, apdu.setIncomingAndReceive());
        assertEquals(7, apdu.getOffsetCdata());
        assertEquals(0x55, apdu.getBuffer()[7]);
        assertEquals(256, apdu.setOutgoing());

        // The same bytes without extended support give SW_WRONG_LENGTH.
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLengthOf(command, false));
    }

    @Test
    public void malformedLengthsGiveWrongLength() {
        // Three bytes are shorter than the four-byte header.
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLengthOf(bytes(0x00, 0xA4, 0x04), false));
        // Lc says 4 bytes, 2 follow
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLengthOf(bytes(0x00, 0xA4, 0x04, 0x00, 0x04, 0x01, 0x02, 0x03), false));
        // 262 bytes is one more than the longest short command, 5 + 255 + 1 = 261.
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLengthOf(new byte[262], false));
        // 32777 bytes is one more than 7 + 32767 + 2: a header with marker, a two-byte Lc of the
        // largest short and a two-byte Le.
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLengthOf(new byte[32777], true));
        // A well-formed case, Lc 02 followed by exactly two data bytes, so the helper gives 0.
        assertEquals(0, wrongLengthOf(bytes(0x00, 0xA4, 0x04, 0x00, 0x02, 0x01, 0x02), false));
    }

    @Test
    public void eachExceptionKeepsItsReason() {
        // Made before the APDUException is thrown and read afterwards, so the last check shows
        // that throwing another reason leaves this object's reason as it was.
        ISOException held = new ISOException(ISO7816.SW_WRONG_LENGTH);
        assertEquals(APDUException.BAD_LENGTH, apduErrorOf(new Runnable() {
            public void run() {
                APDUException.throwIt(APDUException.BAD_LENGTH);
            }
        }));
        assertEquals(ISO7816.SW_WRONG_LENGTH, held.getReason());
    }

    @Test
    public void receiveRulesFollowTheTransferState() {
        final APDU apdu = new APDU();
        apdu.setData(bytes(0x00, 0xD6, 0x00, 0x00, 0x02, 0x11, 0x22), false, (short) 0, false);
        // receiveBytes before setIncomingAndReceive gives ILLEGAL_USE.
        assertEquals(APDUException.ILLEGAL_USE, apduErrorOf(new Runnable() {
            public void run() {
                apdu.receiveBytes((short) 5);
            }
        }));
        apdu.setIncomingAndReceive();
        assertEquals(APDU.STATE_FULL_INCOMING, apdu.getCurrentState());
        // Once all incoming data is in, receiving again gives ILLEGAL_USE.
        assertEquals(APDUException.ILLEGAL_USE, apduErrorOf(new Runnable() {
            public void run() {
                apdu.setIncomingAndReceive();
            }
        }));
        apdu.setOutgoing();
        // After setOutgoing the incoming length can no longer be read.
        assertEquals(APDUException.ILLEGAL_USE, apduErrorOf(new Runnable() {
            public void run() {
                apdu.getIncomingLength();
            }
        }));
    }

    @Test
    public void sendRulesFollowTheOutgoingLength() {
        final APDU apdu = new APDU();
        apdu.setData(bytes(0x00, 0xB0, 0x00, 0x00, 0x04), false, (short) 0, false);
        // Sending before setOutgoing gives ILLEGAL_USE.
        assertEquals(APDUException.ILLEGAL_USE, apduErrorOf(new Runnable() {
            public void run() {
                apdu.sendBytes((short) 0, (short) 1);
            }
        }));
        apdu.setOutgoing();
        assertEquals(APDUException.ILLEGAL_USE, apduErrorOf(new Runnable() {
            public void run() {
                apdu.setOutgoing();
            }
        }));
        // 257 is above 256, the most a short command's response can carry, so the length is
        // refused with BAD_LENGTH.
        assertEquals(APDUException.BAD_LENGTH, apduErrorOf(new Runnable() {
            public void run() {
                apdu.setOutgoingLength((short) 257);
            }
        }));
        // Declares 4 bytes; 2 are sent from the buffer and 2 from an array, which moves the state
        // from partial to full outgoing.
        apdu.setOutgoingLength((short) 4);
        byte[] buffer = apdu.getBuffer();
        buffer[0] = 0x01;
        buffer[1] = 0x02;
        apdu.sendBytes((short) 0, (short) 2);
        assertEquals(APDU.STATE_PARTIAL_OUTGOING, apdu.getCurrentState());
        // Asks for 2 bytes from a 1-byte array, so BUFFER_BOUNDS.
        assertEquals(APDUException.BUFFER_BOUNDS, apduErrorOf(new Runnable() {
            public void run() {
                apdu.sendBytesLong(new byte[1], (short) 0, (short) 2);
            }
        }));
        apdu.sendBytesLong(bytes(0x03, 0x04), (short) 0, (short) 2);
        assertEquals(APDU.STATE_FULL_OUTGOING, apdu.getCurrentState());
        // getData returns every byte sent, in order.
        assertArrayEquals(bytes(0x01, 0x02, 0x03, 0x04), apdu.getData());
        // With all 4 declared bytes sent, a further send gives ILLEGAL_USE.
        assertEquals(APDUException.ILLEGAL_USE, apduErrorOf(new Runnable() {
            public void run() {
                apdu.setOutgoingAndSend((short) 0, (short) 1);
            }
        }));
    }
}
