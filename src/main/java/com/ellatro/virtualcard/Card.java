package com.ellatro.virtualcard;

/**
 * The card side of a transaction, to which a PCD sends its command APDUs.
 */
public interface Card {

    /**
     * Hands a command APDU to the card; the answer comes back at
     * {@link Pcd#receiveFromCard(byte[], boolean, java.io.IOException)}.
     * @param apdu the command APDU
     */
    void sendToCard(byte[] apdu);
}
