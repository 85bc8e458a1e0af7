/*
 * Checks TestAgent's link to its remote card. It connects, sends a batch of three APDUs and reads
 * their answers, then checks the IOException message after a disconnect, a stopped server and a
 * refused token. It also checks that postTransceive gives the same answers as transceive.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The agent talks to its remote card over TLS, or through the server's CardComm. */
public class RemoteCardTest extends CardServerTestBase {

    /**
     * Two echo commands, whose data comes back with 9000, and one 00 B0 command with no data,
     * answered by 9000 alone.
     */
    private static TransceiveData commands() {
        return new TransceiveData(new byte[][] {
                Utils.hexToByteArray("00DA000002AABB"), Utils.hexToByteArray("00DA00000133"), Utils.hexToByteArray("00B00000")});
    }

    /**
     * The answers in hex, one space between each.
     */
    private static String responses(TransceiveData data) {
        StringBuilder sb = new StringBuilder();
        for (byte[] response : data.getResponses()) {
            sb.append(Utils.byteArrayToHex(response)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void agentTransceivesWithItsRemoteCard() throws Exception {
        load(AGENT_CARD);
        TestAgent agent = TestAgent.created;
        agent.connect();
        TransceiveData data = commands();
        // transceive fills in the responses in the same order as the commands.
        agent.transceive(data);
        assertEquals("AABB9000 339000 9000", responses(data));
        agent.disconnect();
        // disconnect makes the agent's disconnected callback run.
        assertEquals("disconnected", awaitEvent());
        try {
            agent.transceive(commands());
            fail("transceive after disconnect");
        } catch (IOException e) {
            assertEquals("NOT_CONNECTED", e.getMessage());
        }
    }

    @Test
    public void closedLinkAndRefusedAuthGiveIOException() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        TestAgent agent = TestAgent.created;
        agent.connect();
        // Stopping the server breaks the open link: transceive throws BAD_CONNECTION and the agent
        // gets disconnected.
        server.stop();
        try {
            agent.transceive(commands());
            fail("transceive over a closed link");
        } catch (IOException e) {
            assertEquals("BAD_CONNECTION", e.getMessage());
        }
        assertEquals("disconnected", awaitEvent());
        startServer();

        // Replaces the wallet access token; the server refuses it on connect, and the card then
        // posts BAD_ACCESS_TOKEN.
        card.getCredentialSetter().walletAccessToken("revoked-token").set();
        try {
            agent.connect();
            fail("connected with a revoked token");
        } catch (IOException e) {
            assertEquals("BAD_CREDENTIAL", e.getMessage());
        }
        awaitCode(VirtualCardMessaging.BAD_ACCESS_TOKEN);
    }

    @Test
    public void postTransceiveGoesThroughCardComm() throws Exception {
        load(AGENT_CARD);
        TransceiveData data = commands();
        TestAgent.created.postTransceive(data);
        assertEquals("AABB9000 339000 9000", responses(data));
    }
}
