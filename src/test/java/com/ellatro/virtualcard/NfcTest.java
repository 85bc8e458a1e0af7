/*
 * Drives ApduService under Robolectric the way the NFC host does. It binds the service, sends each
 * command APDU in a Message with replyTo set, and polls until a reply with what 1 arrives. The
 * cases cover a service with no card, and a TestAgent that echoes commands until link loss ends
 * the transaction. They also cover a busy agent, an agent that refuses NFC, and a fresh process
 * that reloads the saved card, both with and without the agent's state saved. The tests share
 * ApduService's static card and the base class's server.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The NFC host binds ApduService and sends it command APDUs, as the platform does. */
public class NfcTest extends CardServerTestBase {

    /**
     * An ISO 7816 SELECT: 00 A4 04 00 selects by name, 0E announces 14 data bytes, and the last 00
     * is Le.
     */
    private static final byte[] SELECT_PPSE = Utils.hexToByteArray("00A404000E325041592E5359532E444446303100");

    private ServiceController<ApduService> service;
    private Messenger apduService;
    /**
     * Volatile because the reply callback may set it on a thread other than the one polling in
     * transceive.
     */
    private volatile byte[] response;

    private void bind() {
        // create runs onCreate, and onBind with the HCE service action returns the binder the host
        // would get.
        service = Robolectric.buildService(ApduService.class).create();
        apduService = new Messenger(service.get().onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
    }

    /** Sends the command APDU as the NFC host does and returns the response, or null if none came. */
    private byte[] transceive(byte[] apdu) throws Exception {
        // Cleared first so that a reply left over from an earlier command is not taken as this
        // one's answer.
        response = null;
        // what 0 marks a command; the service's answer comes back as a message with what 1.
        Message command = Message.obtain(null, 0);
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        command.setData(data);
        // the NFC host is in another process: the answer reaches it through a binder
        command.replyTo = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) {
                // Messages other than what 1 carry no answer and are ignored.
                if (msg.what == 1) {
                    response = msg.getData().getByteArray("data");
                }
            }
        });
        apduService.send(command);
        // Up to 300 rounds, each idling the main looper so the service handles its queued messages
        // and then sleeping 10 ms, which is at least 3 s before null is returned.
        for (int i = 0; i < 300 && response == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return response;
    }

    @Test
    public void withoutCardOnlyPpseIsAnswered() throws Exception {
        bind();
        // With no card, the PPSE SELECT gets a fixed response ending in 9000.
        assertEquals("6F15840E325041592E5359532E4444463031A503BF0C009000", Utils.byteArrayToHex(transceive(SELECT_PPSE)));
        // Another command, here 00 B2, gets only 6F00 when no card is set.
        assertEquals("6F00", Utils.byteArrayToHex(transceive(Utils.hexToByteArray("00B2010C00"))));
    }

    @Test
    public void agentAnswersTheReaderUntilDeactivation() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        ApduService.setVirtualCard(card);
        bind();
        // TestAgent echoes the data 1122 and 9000 follows it.
        assertEquals("11229000", Utils.byteArrayToHex(transceive(Utils.hexToByteArray("00DA0000021122"))));
        // For INS EE, TestAgent throws ISOException 6A82, and that comes back as the status word.
        assertEquals("6A82", Utils.byteArrayToHex(transceive(Utils.hexToByteArray("00EE000000"))));
        assertTrue(card.getTransactingFlag());
        // Link loss ends the transaction. The codes up to TRANSACTION_ENDED include the NFC start
        // and success, and the agent saw started and then finished, in that order.
        service.get().onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        List<Short> codes = awaitCode(VirtualCardMessaging.TRANSACTION_ENDED);
        assertTrue(codes.contains(VirtualCardMessaging.NFC_TRANSACTION_STARTED));
        assertTrue(codes.contains(VirtualCardMessaging.TRANSACTION_SUCCESS));
        assertEquals("transactionStarted", awaitEvent());
        assertEquals("transactionFinished", awaitEvent());
        assertTrue(card.getLastTransactionFinished());
    }

    @Test
    public void busyCardIsRefused() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        ApduService.setVirtualCard(card);
        // A busy card answers nothing within the poll, posts CARD_IS_BUSY twice, and never calls
        // process.
        TestAgent.created.setBusy();
        bind();
        assertNull(transceive(Utils.hexToByteArray("00DA0000021122")));
        awaitCode(VirtualCardMessaging.CARD_IS_BUSY);
        awaitCode(VirtualCardMessaging.CARD_IS_BUSY);
        assertEquals(0, TestAgent.created.commands);
    }

    @Test
    public void refusedTapIsAnsweredWithAnErrorToEachCommand() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        ApduService.setVirtualCard(card);
        // With NFC denied, each command gets 6F01 and process is not called. After link loss and
        // allowing NFC again, one echoed command makes the count 1.
        TestAgent.created.denyNfcTransactions();
        bind();
        assertEquals("6F01", Utils.byteArrayToHex(transceive(Utils.hexToByteArray("00DA0000021122"))));
        assertEquals("6F01", Utils.byteArrayToHex(transceive(Utils.hexToByteArray("00DA0000021122"))));
        service.get().onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        TestAgent.created.allowNfcTransactions();
        assertEquals("11229000", Utils.byteArrayToHex(transceive(Utils.hexToByteArray("00DA0000021122"))));
        assertEquals(1, TestAgent.created.commands);
    }

    @Test
    public void newServiceReloadsTheSavedCard() throws Exception {
        storeDefaults();
        VirtualCard card = load(AGENT_CARD);
        // The saved details then hold this card's id and agent hash, as the next two checks show.
        TestAgent.created.saveStateLocal(Agent.ENCRYPT_WITH_TOKEN_SECRET);
        ApduService.setVirtualCard(card);
        assertEquals(AGENT_CARD, ApduService.getSavedVirtualCardDetails(context).getCardId());
        assertEquals(card.getVirtualCardAgentHash(), ApduService.getSavedVirtualCardDetails(context).getHash());

        // a new process: nothing is loaded and the server cannot be reached
        CardConnection.clearLoadedVirtualCard(AGENT_CARD);
        // Sets ApduService's static card field to null by reflection, as a new process would find
        // it.
        ReflectionHelpers.setStaticField(ApduService.class, "card", null);
        server.stop();
        // Binding with no card fast-loads the saved one without the server: CARD_LOADED is the
        // last broadcast, and the card shows up on ApduService within about 3 s.
        bind();
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals("CARD_LOADED", broadcasts.get(broadcasts.size() - 1).getStringExtra("message"));
        for (int i = 0; i < 300 && ApduService.getVirtualCard() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(ApduService.getVirtualCard());
        assertArrayEquals(Utils.hexToByteArray("339000"), transceive(Utils.hexToByteArray("00DA00000133")));
        // Starts again the server stopped above.
        startServer();
    }

    @Test
    public void savedCardThatCannotFastLoadFails() throws Exception {
        // Here the agent state is not saved, so binding broadcasts CARD_LOAD_FAILED with the card
        // id and leaves no card set.
        VirtualCard card = load(AGENT_CARD);
        ApduService.setVirtualCard(card);
        CardConnection.clearLoadedVirtualCard(AGENT_CARD);
        ReflectionHelpers.setStaticField(ApduService.class, "card", null);
        bind();
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        Intent failed = broadcasts.get(broadcasts.size() - 1);
        assertEquals("CARD_LOAD_FAILED", failed.getStringExtra("message"));
        assertEquals(AGENT_CARD, failed.getStringExtra("cardId"));
        assertNull(ApduService.getVirtualCard());
    }
}
