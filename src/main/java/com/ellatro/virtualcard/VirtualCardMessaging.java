/*
 * Defines the callback through which a virtual card reports status, errors and approval requests
 * to the app. Each event is a Message carrying the card, its ID, text, a short status code from
 * the constants here, an optional exception and optional approval details. Every Message
 * constructor takes a fresh ID from the Id counter, so IDs rise in creation order across all cards
 * in the process.
 */
package com.ellatro.virtualcard;

public interface VirtualCardMessaging {
    /**
     * Status codes compared against Message.getCode. They are grouped by topic rather than numeric
     * order, each value is distinct, and some numbers such as 7 and 10 are unused.
     */
    short NULL = 0;
    short CARD_IS_BUSY = 1;
    short CARD_IS_NOT_BUSY = 2;
    short BAD_ACCESS_TOKEN = 3;
    short BAD_DEVICE = 4;
    short NO_CARD = 5;
    short SOCKET_ERR = 6;
    short BAD_CONNECTION = 8;
    short UNKNOWN_ERR = 9;
    short REMOTE_SERVER_ERR = 11;
    short BAD_CREDENTIAL = 12;
    short BAD_CONSUMER = 20;
    short BAD_PARAM = 21;

    /**
     * Transaction progress codes; the STARTED variants differ by the channel named in their
     * prefix.
     */
    short REMOTE_TRANSACTION_STARTED = 13;
    short REMOTE_TRANSACTION_COMPLETED = 14;
    short NFC_TRANSACTION_STARTED = 25;
    short SOCKET_TRANSACTION_STARTED = 26;
    short SOFT_TRANSACTION_STARTED = 27;
    short TRANSACTION_STARTED = 28;
    short TRANSACTION_SUCCESS = 15;
    short TRANSACTION_FAILURE = 16;
    short TRANSACTION_ENDED = 17;
    short PCD_PREMATURE_DISCONNECT = 18;

    short VIRTUAL_CARD_ERROR = 19;
    /**
     * Routine codes mostly come in ERROR, STARTED and COMPLETED triples, though
     * CARD_SENT_APDU_ROUTINE_ERROR has only the error member.
     */
    short CARD_MESSAGE_APPROVAL_STARTED = 41;
    short CARD_MESSAGE_APPROVAL_ERROR = 40;
    short CARD_MESSAGE_APPROVAL_COMPLETED = 42;
    short CARD_MESSAGE_DELIVERY_STARTED = 55;
    short CARD_MESSAGE_DELIVERY_ERROR = 56;
    short CARD_MESSAGE_DELIVERY_COMPLETED = 57;
    short POST_MESSAGE = 24;
    short CARD_TRANSACTION_ENDED_ROUTINE_ERROR = 43;
    short CARD_TRANSACTION_ENDED_ROUTINE_STARTED = 44;
    short CARD_TRANSACTION_ENDED_ROUTINE_COMPLETED = 45;
    short CARD_TRANSACTION_STARTED_ROUTINE_ERROR = 46;
    short CARD_TRANSACTION_STARTED_ROUTINE_STARTED = 47;
    short CARD_TRANSACTION_STARTED_ROUTINE_COMPLETED = 48;
    short CARD_SENT_APDU_ROUTINE_ERROR = 49;
    short CARD_CREATION_COMPLETED = 23;
    short CARD_CREATION_ERROR = 29;
    short CARD_CREATION_STARTED = 30;

    short CARD_AGENT_DISCONNECT_ERROR = 31;
    short CARD_ACTIVATE_ERROR = 34;
    short CARD_ACTIVATE_STARTED = 35;
    short CARD_ACTIVATE_COMPLETED = 36;
    short CARD_DEACTIVATE_ERROR = 37;
    short CARD_DEACTIVATE_STARTED = 38;
    short CARD_DEACTIVATE_COMPLETED = 39;

    /**
     * Socket PCD lifecycle codes, from accepting connections through closed or error.
     */
    short SOCKET_PCD_ACCEPTING_CONNECTIONS = 51;
    short SOCKET_PCD_CONNECTED = 52;
    short SOCKET_PCD_CLOSED = 53;
    short SOCKET_PCD_ERROR = 54;
    short CARD_AGENT_WAKEUP_ALARM_TRIGGERED_ERROR = 58;
	
    /**
     * Event passed to virtualCardMessage; the constructors are package-private, so only code in
     * this package creates messages, and no setters exist.
     */
    class Message {
        private VirtualCard card = null;
        private String cardId = null;
        private String message = null;
        /**
         * Fields a constructor does not set keep these defaults: null exception, false getApproval
         * and null approvalData.
         */
        private Exception e = null;
        private short code = NULL;
        private boolean getApproval = false;
        private ApprovalData approvalData = null;
        private long id = 0;

        /**
         * Each overload stores its arguments and draws a new ID; they differ only in which of
         * getApproval, approvalData and the exception they accept.
         */
        Message(VirtualCard card, String cardId, String message, short code) {
            this.card = card;
            this.cardId = cardId;
            this.message = message;
            this.code = code;
            this.id = Id.getNextMessageId();
        }

        Message(VirtualCard card, String cardId, String message, short code, Exception e) {
            this.card = card;
            this.cardId = cardId;
            this.message = message;
            this.code = code;
            this.e = e;
            this.id = Id.getNextMessageId();
        }

        Message(VirtualCard card, String cardId, String message, short code, boolean getApproval) {
            this.card = card;
            this.cardId = cardId;
            this.message = message;
            this.code = code;
            this.getApproval = getApproval;
            this.id = Id.getNextMessageId();
        }

        Message(VirtualCard card, String cardId, String message, short code, boolean getApproval, Exception e) {
            this.card = card;
            this.cardId = cardId;
            this.message = message;
            this.code = code;
            this.getApproval = getApproval;
            this.e = e;
            this.id = Id.getNextMessageId();
        }

        Message(VirtualCard card, String cardId, String message, short code, boolean getApproval, ApprovalData approvalData) {
            this.card = card;
            this.cardId = cardId;
            this.message = message;
            this.code = code;
            this.getApproval = getApproval;
            this.approvalData = approvalData;
            this.id = Id.getNextMessageId();
        }

        Message(VirtualCard card, String cardId, String message, short code, boolean getApproval, ApprovalData approvalData, Exception e) {
            this.card = card;
            this.cardId = cardId;
            this.message = message;
            this.code = code;
            this.getApproval = getApproval;
            this.approvalData = approvalData;
            this.e = e;
            this.id = Id.getNextMessageId();
        }

        /**
         * Get the Virtual Card instance this message belongs to.
         * @return {@code VirtualCard}
         */
        public VirtualCard getObject() {
            // Returns the same reference as getVirtualCard, so the two accessors are
            // interchangeable.
            return card;
        }

        /**
         * Get the Java {@link com.ellatro.virtualcard.VirtualCard} instance.
         * @return {@code VirtualCard}
         */
        public VirtualCard getVirtualCard() {
            return card;
        }

        /**
         * Get the Virtual Card ID.
         *
         * @return the Virtual Card ID
         */
        public String getVirtualCardId() {
            return cardId;
        }

        /**
         * Get the message.
         * @return a string of the message
         */
        public String getMessage() {
            return message;
        }

        /**
         * Get the Message ID.
         * @return the Message ID.
         */
        public long getMessageId() {
            return id;
        }

        /**
         * Get the (error) code from this call back.
         * @return the message (error) code
         */
        public short getCode() {
            return code;
        }

        /**
         * Get a boolean for whether or not a transaction
         * approval is required.
         * @return the approval required
         */
        public boolean getApproval() {
            return getApproval;
        }

        /**
         * Get the approval data, if any.
         * @return {@code ApprovalData}
         * @see ApprovalData
         */
        public ApprovalData getApprovalData() {
            return approvalData;
        }

        /**
         * Get an {@code Exception} object, if exists.
         * @return {@code Exception}
         */
        public Exception getException() {
            return e;
        }
    }

    /**
     * Member classes of an interface are implicitly static, so one counter is shared by all
     * messages in the process, and it starts again at 0 when the process restarts.
     */
    final class Id {
        private static long id = 0;

        /**
         * Synchronized, so messages created concurrently on different threads get different IDs.
         */
        private static synchronized long getNextMessageId() {
            // Post-increment returns the old value, so the first message gets 0 and the next gets
            // 1.
            return id++;
        }
    }

    /**
     * Implemented by the app; WakeupAlarmTriggeredIntentService passes an empty implementation
     * that ignores every message.
     */
    void virtualCardMessage(Message message);
}
