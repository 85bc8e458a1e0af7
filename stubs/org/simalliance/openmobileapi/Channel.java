/*
 * Stand-in for the SIM Alliance Open Mobile API's Channel (a device, not rebuilt): a logical
 * channel to the applet with the given AID.
 */
package org.simalliance.openmobileapi;

public class Channel {

    private final Session session;
    private final byte[] aid;

    Channel(Session session, byte[] aid) {
        this.session = session;
        this.aid = aid.clone();
    }

    Session getSession() {
        return session;
    }

    byte[] getAid() {
        return aid.clone();
    }
}
