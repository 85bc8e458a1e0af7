package com.ellatro.virtualcard;

import java.util.ArrayList;

/**
 * Command APDUs that an agent sends to its remote card, and the responses that come back.
 * @see Agent#transceive(TransceiveData)
 * @see Agent#postTransceive(TransceiveData)
 */
public final class TransceiveData {

    private final byte[][] data;
    /**
     * Grows by one for each answered command; never cleared.
     */
    private final ArrayList<byte[]> responses = new ArrayList<byte[]>();

    /**
     * @param data the command APDUs, sent in this order
     */
    public TransceiveData(byte[][] data) {
        // Kept as given, not copied.
        this.data = data;
    }

    /**
     * @return the command APDUs
     */
    public byte[][] getData() {
        return data;
    }

    /**
     * Adds the response to the next command.
     * @param response the response APDU
     */
    void setResponse(byte[] response) {
        responses.add(response);
    }

    /**
     * @return the responses received so far, in the order of the commands
     */
    public byte[][] getResponses() {
        // A new array each call, holding the same response arrays.
        return responses.toArray(new byte[responses.size()][]);
    }
}
