/*
 * Stand-in for the SIM Alliance Open Mobile API's Session (a device, not rebuilt).
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * Every session gives one fixed ATR, unlike the real API, which reports the secure element's own.
 */
public class Session {

    private static final byte[] ATR = {(byte) 0x3B, (byte) 0x80, (byte) 0x80, (byte) 0x01, (byte) 0x01};
    private boolean closed = false;

    Session() {
    }

    public byte[] getATR() {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        return ATR.clone();
    }

    public Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        return new Channel(this, aid);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
