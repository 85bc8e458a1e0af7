/*
 * The agent the tests load. create records the card id, allows NFC and soft transactions, and
 * publishes the instance in created. process counts and echoes commands. Each callback appends a
 * label to a static queue that the tests read in order.
 */
package com.ellatro.virtualcard;

import javacard.framework.APDU;
import javacard.framework.ISOException;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The agent that the tests serve from the card server, packed into a jar. It echoes a command's
 * data, and answers INS 0xEE with the status word 6A82.
 */
public class TestAgent extends Agent {

    private static final long serialVersionUID = 1L;

    /**
     * The agent whose create ran last. Tests reach the loaded agent through it, so after a second
     * card loads it refers to that card's agent.
     */
    static volatile TestAgent created = null;
    /** The callbacks the agent got, in order, such as "activated", "message:hello" or "wakeup:card-0002". */
    static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Transient, so Java serialization does not keep it. create sets it, or sets null when
     * getCardId throws.
     */
    transient String cardIdAtCreate = null;
    /**
     * The number of process calls; tests use it to see whether a command reached the agent.
     */
    int commands = 0;

    public static void install(CardAgentConnector cardAgentConnector) {
        new TestAgent().register(cardAgentConnector);
    }

    @Override
    public void create() {
        try {
            cardIdAtCreate = getCardId();
        } catch (java.io.IOException e) {
            cardIdAtCreate = null;
        }
        allowNfcTransactions();
        allowSoftTransactions();
        created = this;
    }

    @Override
    public void process(APDU apdu) throws ISOException {
        // Counted before the INS check, so commands refused with 6A82 count too.
        commands++;
        if (apdu.getBuffer()[1] == (byte) 0xEE) {
            ISOException.throwIt((short) 0x6A82);
        }
        // Reads the command data and its length; sending it back from the data offset echoes it,
        // and the responses in the tests then end in 9000.
        short length = apdu.setIncomingAndReceive();
        apdu.setOutgoingAndSend(apdu.getOffsetCdata(), length);
        // The tests' TRANSACTION_SUCCESS code follows this call.
        apdu.setTransactionSuccess();
    }

    @Override
    public void activated() {
        events.add("activated");
    }

    @Override
    public void deactivated() {
        events.add("deactivated");
    }

    @Override
    public void transactionStarted() {
        events.add("transactionStarted");
    }

    @Override
    public void transactionFinished() {
        events.add("transactionFinished");
    }

    @Override
    public void messageApproval(boolean approved, ApprovalData approvalData) {
        // Gives none for null approvalData; otherwise it gives the simple class name of the
        // approval data.
        events.add("approval:" + approved + ":" + (approvalData == null ? "none" : approvalData.getApprovalData().getClass().getSimpleName()));
    }

    @Override
    public void messageFromRemoteCard(String msg) {
        events.add("message:" + msg);
    }

    @Override
    public void wakeupAlarmTriggered() {
        // Uses the id saved at create, so the tests can tell which card's alarm fired.
        events.add("wakeup:" + cardIdAtCreate);
    }

    @Override
    public void disconnected() {
        events.add("disconnected");
    }
}
