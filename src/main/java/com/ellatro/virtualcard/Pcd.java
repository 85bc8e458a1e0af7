package com.ellatro.virtualcard;

import java.io.IOException;

/**
 * A terminal (proximity coupling device) that exchanges APDUs with a virtual card.
 * @see VirtualCard#transactWithSoftPcd(Pcd)
 */
public interface Pcd {

    /**
     * Called with the card's answer to a command sent through {@link Card#sendToCard(byte[])}.
     * @param apdu the response APDU, or null on an error
     * @param transactionSuccess whether the agent marked the transaction as successful
     * @param e the error, or null
     */
    void receiveFromCard(byte[] apdu, boolean transactionSuccess, IOException e);

    /**
     * Ends the link to the card; the transaction ends once the PCD is no longer connected.
     */
    void disconnect() throws IOException;

    /**
     * @return whether the PCD is still linked to the card
     */
    boolean isConnected();
}
