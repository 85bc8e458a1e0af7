/*
 * Drives a loaded agent card from both sides: the test calls VirtualCard methods and checks the
 * TestAgent callbacks that awaitEvent reads, and it calls the agent's methods and checks the
 * message codes that awaitCode reads from the messaging queue. The answer rules of
 * ApprovalData.StringData and ApprovalData.Enum are also checked on their own, without a card.
 * Each test starts from the server and static state that CardServerTestBase sets up, and
 * TestAgent.created is read only after a load.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The app and the agent reach each other through the card. */
public class AgentServicesTest extends CardServerTestBase {

    @Test
    public void appActivatesDeactivatesAndAnswersTheAgent() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        card.activate();
        // The agent's callback and the app's completion message arrive through separate queues, so
        // each is awaited on its own; awaitCode passes over any other codes posted before the one
        // asked for.
        assertEquals("activated", awaitEvent());
        awaitCode(VirtualCardMessaging.CARD_ACTIVATE_COMPLETED);
        card.deactivate();
        assertEquals("deactivated", awaitEvent());
        awaitCode(VirtualCardMessaging.CARD_DEACTIVATE_COMPLETED);

        // Minimum and maximum length are both 4 with the NUMERIC type, so only exactly four digits
        // are accepted; "1234" passes and setAnswer at the next step does not throw.
        ApprovalData.StringData pin = new ApprovalData.StringData((short) 4, (short) 4, ApprovalData.StringData.NUMERIC);
        ApprovalData approvalData = new ApprovalData(pin);
        // The agent posts a message that asks for approval; the test waits for POST_MESSAGE before
        // answering so the message has reached the app first.
        TestAgent.created.postMessage("enter your PIN", true, approvalData);
        awaitCode(VirtualCardMessaging.POST_MESSAGE);
        pin.setAnswer("1234");
        card.messageApproval(true, approvalData);
        // The expected event names the approval flag and the kind of approval data passed back,
        // and "none" for the call without data further down.
        assertEquals("approval:true:StringData", awaitEvent());
        card.messageApproval(false, new ApprovalData(new ApprovalData.TrueFalse("pay", "cancel")));
        assertEquals("approval:false:TrueFalse", awaitEvent());
        card.messageApproval(true, new ApprovalData(new ApprovalData.Enum(new ArrayList<>(Arrays.asList("visa")))));
        assertEquals("approval:true:Enum", awaitEvent());
        card.messageApproval(false);
        assertEquals("approval:false:none", awaitEvent());
        // awaitCode stops at the first message with this code, which may belong to any of the four
        // approvals above, so this checks that at least one of them completed.
        awaitCode(VirtualCardMessaging.CARD_MESSAGE_APPROVAL_COMPLETED);
    }

    @Test
    public void postedMessageCarriesItsApprovalData() throws Exception {
        load(AGENT_CARD);
        ApprovalData approvalData = new ApprovalData(new ApprovalData.TrueFalse("pay", "cancel"));
        TestAgent.created.postMessage("pay 5.00?", true, approvalData);
        VirtualCardMessaging.Message message;
        // The load itself posts messages too, so the loop discards every message until the first
        // POST_MESSAGE.
        do {
            message = messages.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        } while (message.getCode() != VirtualCardMessaging.POST_MESSAGE);
        assertEquals("pay 5.00?", message.getMessage());
        assertTrue(message.getApproval());
        // The app gets the very ApprovalData object that the agent posted.
        assertSame(approvalData, message.getApprovalData());
    }

    /**
     * Returns the IOException message for an answer that breaks a rule, or null when setAnswer
     * accepts it, so each rule fits one assertEquals.
     */
    private static String answerError(ApprovalData.StringData data, String answer) {
        try {
            data.setAnswer(answer);
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void approvalAnswersFollowTheirRules() throws Exception {
        // With lengths 4 to 6: "123" has three characters and is TOO_SHORT, "1234567" has seven
        // and is TOO_LONG, and "12a4" has a fitting length but a letter, so it is WRONG_TYPE.
        ApprovalData.StringData pin = new ApprovalData.StringData((short) 4, (short) 6, ApprovalData.StringData.NUMERIC);
        assertEquals("TOO_SHORT", answerError(pin, "123"));
        assertEquals("TOO_LONG", answerError(pin, "1234567"));
        assertEquals("WRONG_TYPE", answerError(pin, "12a4"));
        assertEquals(null, answerError(pin, "1234"));
        // A type code that is none of the known ones (99) leaves the string with the ALPHA type,
        // under which the digit in "abc1" is WRONG_TYPE, while ALPHA_NUMERIC with lengths 1 to 8
        // accepts the same answer.
        ApprovalData.StringData name = new ApprovalData.StringData((short) -1, (short) -1, (short) 99);
        assertEquals(ApprovalData.StringData.ALPHA, name.getType());
        assertEquals("WRONG_TYPE", answerError(name, "abc1"));
        assertEquals(null, answerError(new ApprovalData.StringData((short) 1, (short) 8, ApprovalData.StringData.ALPHA_NUMERIC), "abc1"));

        // An Enum answer must be one of its options: "credit" gives NO_MATCH, "debit" is kept, and
        // an Enum built with null options rejects any answer with NO_OPTIONS.
        ApprovalData.Enum choice = new ApprovalData.Enum(new ArrayList<>(Arrays.asList("visa", "debit")));
        try {
            choice.setAnswer("credit");
            fail("answer outside the options");
        } catch (IOException e) {
            assertEquals("NO_MATCH", e.getMessage());
        }
        choice.setAnswer("debit");
        assertEquals("debit", choice.getAnswer());
        try {
            new ApprovalData.Enum(null).setAnswer("visa");
            fail("answer without options");
        } catch (IOException e) {
            assertEquals("NO_OPTIONS", e.getMessage());
        }
    }

    /**
     * Each flag the agent sets or clears posts its own message code, and the card's getter shows
     * the new value once that message has arrived.
     */
    @Test
    public void agentFlagsReachTheApp() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        TestAgent agent = TestAgent.created;
        agent.setBusy();
        awaitCode(VirtualCardMessaging.CARD_IS_BUSY);
        assertTrue(card.getBusyFlag());
        agent.clearBusy();
        awaitCode(VirtualCardMessaging.CARD_IS_NOT_BUSY);
        assertFalse(card.getBusyFlag());

        agent.setDoTransactionFlag();
        awaitCode(VirtualCardMessaging.REMOTE_TRANSACTION_STARTED);
        assertTrue(card.getDoRemoteTransactionFlag());
        agent.clearDoTransactionFlag();
        awaitCode(VirtualCardMessaging.REMOTE_TRANSACTION_COMPLETED);
        assertFalse(agent.getDoTransactionFlag());

        agent.transactionFailure();
        awaitCode(VirtualCardMessaging.TRANSACTION_FAILURE);
        // The status expected after the agent reports a failure is 16.
        assertEquals(16, card.getLastTransactionStatus());
    }

    @Test
    public void agentRegistersItsAids() throws Exception {
        // Both NFC features are switched on in the shadow package manager before the load; with
        // them the card reports NFC and soft transactions allowed and socket transactions not.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        VirtualCard card = load(AGENT_CARD);
        TestAgent agent = TestAgent.created;
        assertEquals("", card.getCategory());
        assertEquals(Collections.emptyList(), card.getAids());
        // A card starts with an empty category and no AIDs, and registerAid before setAidCategory
        // is rejected with SET_AID_CATEGORY_FIRST.
        try {
            agent.registerAid(new byte[] {1});
            fail("aid without category");
        } catch (IOException e) {
            assertEquals("SET_AID_CATEGORY_FIRST", e.getMessage());
        }
        agent.setAidCategory("payment");
        // The AID goes in as upper-case hex and, after registerAids, comes back from the card as
        // lower-case hex.
        agent.registerAid(Utils.hexToByteArray("A0000000041010"));
        agent.registerAids();
        assertEquals("payment", card.getCategory());
        assertEquals(Collections.singletonList("a0000000041010"), card.getAids());
        assertTrue(card.getAllowNfcTransactions());
        assertTrue(card.getAllowSoftTransactions());
        assertFalse(card.getAllowSocketTransactions());
    }
}
