/*
 * Tests transactions between a card and an in-app terminal. transactWithSoftPcd links an
 * AppTerminal to the card, and the terminal's commands go to TestAgent through sendToCard. The
 * agent's answers come back to receiveFromCard. Disconnecting the terminal ends the transaction,
 * only one terminal is accepted at a time, and denying soft transactions refuses new ones.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** An app's own terminal transacts with the card. */
public class SoftPcdTest extends CardServerTestBase {

    /**
     * Puts each answer from the card on a blocking queue, so the test can wait for it with a
     * timeout. It reports itself connected until disconnect is called, and it ignores the success
     * flag and the exception.
     */
    private static final class AppTerminal implements Pcd {
        volatile boolean connected = true;
        final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

        @Override
        public void receiveFromCard(byte[] apdu, boolean transactionSuccess, IOException e) {
            answers.add(apdu);
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }

    @Test
    public void softTerminalGetsTheAgentsAnswers() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        AppTerminal terminal = new AppTerminal();
        Transaction transaction = card.transactWithSoftPcd(terminal);
        transaction.sendToCard(Utils.hexToByteArray("00DA000003010203"));
        // The echo of 010203 followed by 9000; the wait lasts at most 10 s, and a timeout yields
        // null.
        assertEquals("0102039000", Utils.byteArrayToHex(terminal.answers.poll(10, TimeUnit.SECONDS)));
        // Disconnecting ends the transaction, and SOFT_TRANSACTION_STARTED is among the codes
        // posted before TRANSACTION_ENDED.
        terminal.disconnect();
        List<Short> codes = awaitCode(VirtualCardMessaging.TRANSACTION_ENDED);
        assertTrue(codes.contains(VirtualCardMessaging.SOFT_TRANSACTION_STARTED));
        assertTrue(card.getLastTransactionFinished());
    }

    @Test
    public void softTransactionsFollowTheAgentsAllowFlags() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        AppTerminal terminal = new AppTerminal();
        AppTerminal other = new AppTerminal();
        card.transactWithSoftPcd(terminal);
        try {
            // While the first terminal is still connected, a second one is refused with
            // TRANSACTION_BUSY.
            card.transactWithSoftPcd(other);
            fail("second terminal accepted");
        } catch (IOException e) {
            assertEquals("TRANSACTION_BUSY", e.getMessage());
        }
        terminal.disconnect();
        // Once the first terminal has disconnected, denying soft transactions makes the next
        // attempt fail with CARD_BLOCKED.
        TestAgent.created.denySoftTransactions();
        try {
            card.transactWithSoftPcd(other);
            fail("soft terminal accepted");
        } catch (IOException e) {
            assertEquals("CARD_BLOCKED", e.getMessage());
        }
    }
}
