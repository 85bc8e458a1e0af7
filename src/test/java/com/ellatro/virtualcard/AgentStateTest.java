/*
 * Checks where an agent's saved state lives and when it comes back. saveState keeps it on the card
 * server for the next load, while saveStateLocal keeps it on the device in one of four modes, so
 * that a later load succeeds with the server stopped. clearStateLocal removes the local copy, and
 * state encrypted under one wallet token secret fails to load under another, which wipes the
 * card's files. TestAgent.commands is the marker value that has to survive.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** An agent keeps its state on the server or on the device. */
public class AgentStateTest extends CardServerTestBase {

    @Test
    public void stateSavedOnTheServerIsRestoredOnTheNextLoad() throws Exception {
        load(AGENT_CARD);
        TestAgent first = TestAgent.created;
        first.commands = 7;
        first.saveState();
        // clearVirtualCard unloads the card and wipes its local files, so the second load can only
        // get the state from the server; assertNotSame shows that a new agent instance received
        // it.
        VirtualCard.clearVirtualCard(AGENT_CARD, context);

        load(AGENT_CARD);
        assertNotSame(first, TestAgent.created);
        assertEquals(7, TestAgent.created.commands);
    }

    @Test
    public void stateSavedLocallyLoadsWithoutTheServer() throws Exception {
        int[] modes = {Agent.NO_ENCRYPTION, Agent.ENCRYPT_WITH_ANDROID_KEY_STORE_KEY, Agent.ENCRYPT_WITH_TOKEN_SECRET, Agent.STORE_IN_SE};
        for (int mode : modes) {
            // Each mode gets a different marker (100 + mode), so a value left over from an earlier
            // mode cannot pass.
            load(AGENT_CARD);
            TestAgent.created.commands = 100 + mode;
            TestAgent.created.saveStateLocal(mode);
            // STORE_IN_SE is the only mode expected to leave no _agentData file in the file
            // system.
            assertEquals("agent data of mode " + mode + " in the file system",
                    mode != Agent.STORE_IN_SE, Utils.fileExists(AGENT_CARD + "_agentData", context));
            // Unlike clearVirtualCard, clearLoadedVirtualCard only drops the card from memory and
            // keeps its files, so the load that follows, with the server stopped, must use the
            // local data.
            CardConnection.clearLoadedVirtualCard(AGENT_CARD);
            server.stop();

            VirtualCard card = load(AGENT_CARD);
            assertEquals(100 + mode, TestAgent.created.commands);
            assertEquals("5412750000000002", card.getVirtualCardNumber());
            // A new server is started because the next round's first load, like the clear right
            // after, runs with the server again.
            startServer();
            VirtualCard.clearVirtualCard(AGENT_CARD, context);
        }
    }

    @Test
    public void clearStateLocalRemovesTheSavedState() throws Exception {
        load(AGENT_CARD);
        TestAgent.created.saveStateLocal(Agent.NO_ENCRYPTION);
        // After a local save without encryption, a fast load needs no default credentials; once
        // clearStateLocal removes the _agent file, it needs them again.
        assertFalse(DefaultCredentials.isRequiredForFastLoad(context, AGENT_CARD));
        TestAgent.created.clearStateLocal();
        assertFalse(Utils.fileExists(AGENT_CARD + "_agent", context));
        assertTrue(DefaultCredentials.isRequiredForFastLoad(context, AGENT_CARD));
    }

    @Test
    public void detailsThatNoLongerDecryptWipeTheCard() throws Exception {
        load(AGENT_CARD);
        TestAgent.created.saveStateLocal(Agent.ENCRYPT_WITH_TOKEN_SECRET);
        CardConnection.clearLoadedVirtualCard(AGENT_CARD);
        try {
            // The other token secret cannot decrypt the stored state, so load throws CRYPTO_ERROR
            // and the card details and agent files are deleted.
            builder(AGENT_CARD).walletTokenSecret("another-token-secret").build().load();
            fail("loaded with the wrong key");
        } catch (IOException e) {
            assertEquals("CRYPTO_ERROR", e.getMessage());
        }
        assertFalse(Utils.fileExists(AGENT_CARD + "_cardDetails", context));
        assertFalse(Utils.fileExists(AGENT_CARD + "_agent", context));
    }
}
