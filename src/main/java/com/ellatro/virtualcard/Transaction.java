/*
 * Runs a card's transactions with a PCD. transact checks the PCD, the card's permission for the
 * transaction type and whether another PCD is busy, then records the PCD and type and announces
 * the start through cardConnection. APDUs go out through sendToCard, and the card's replies come
 * back through callBack, which updates the status and passes them on to the PCD. A watcher thread
 * polls the PCD and ends the transaction when it disconnects, so the volatile flags are written
 * and read across threads.
 */
package com.ellatro.virtualcard;

import java.io.IOException;

/** Perform actions that lead to a transaction with a pcd */
public final class Transaction implements Card {

    private CardConnection cardConnection = null;
    private volatile boolean transactionFinished = false;
    private volatile boolean transacting = false;
    /**
     * Holds a VirtualCardMessaging code, and transact resets it to NULL each time.
     */
    private volatile short transactionStatus = 0;
    private VirtualCard cardObject = null;
    private String cardId = null;

    private Pcd pcd = null;
    /**
     * Set by transact and sent with every APDU in sendToCard, so it always reflects the most
     * recent transact call.
     */
    private short type = 0;

    static final boolean LOG = false;

    /**
     * A null connection is rejected with NO_CARD. cardObject and cardId are used only to label
     * outgoing messages.
     */
    Transaction(CardConnection cardConnection, VirtualCard cardObject, String cardId ) throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_CARD");
        } else {
            this.cardConnection = cardConnection;
            this.cardObject = cardObject;
            this.cardId = cardId;
        }
    }

    /**
     * Needs pcd to have been set by transact. A disconnected PCD only triggers a message and
     * processing continues. On an I/O error the PCD is disconnected and the status set to failure;
     * otherwise the connection is told the APDU was sent, and success is set only when the card
     * reports it. In both cases the reply and error are forwarded to the PCD.
     */
    void callBack(final byte[] seApdu, boolean transactionSuccess, final IOException ioException) {
        if (!pcd.isConnected()) {
            pcdPrematureDisconnectErrMsg();
        }

        if (ioException != null) {
            try {
                pcd.disconnect();
            } catch (IOException ex) {}
            virtualCardErrMsg();
            setTransactionStatus(VirtualCardMessaging.TRANSACTION_FAILURE);
        } else {
            cardConnection.sentApdu();
            if (transactionSuccess) {
                setTransactionStatus(VirtualCardMessaging.TRANSACTION_SUCCESS);
            }
        }
        pcd.receiveFromCard(seApdu, transactionSuccess, ioException);
    }


    boolean getLastTransactionFinished() {
        return transactionFinished;
    }

    boolean getTransactingFlag() {
        return transacting;
    }

    short getLastTransactionStatus() {
        return transactionStatus;
    }


    /**
     * Runs on the watcher thread: finished is set before transacting is cleared, and only then is
     * the connection notified.
     */
    private void setTransactionEnded() {
        transactionFinished = true;
        transacting         = false;

        VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "transaction ended", VirtualCardMessaging.TRANSACTION_ENDED, null );
        cardConnection.message( message );
        cardConnection.transactionFinished();

    }

    private void transactionStarted( short type ) {
        transacting = true;
        if( type == Agent.NFC_TRANSACTION ) {
            VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "nfc transaction started", VirtualCardMessaging.NFC_TRANSACTION_STARTED, null );
            cardConnection.message(message);
        } else if( type == Agent.SOFT_TRANSACTION ) {
            VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "soft transaction started", VirtualCardMessaging.SOFT_TRANSACTION_STARTED, null );
            cardConnection.message( message );
        } else {
            VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "transaction started", VirtualCardMessaging.TRANSACTION_STARTED, null );
            cardConnection.message(message);
        }
        cardConnection.transactionStarted();
    }

    private void clearTransactionFinished() {
        transactionFinished = false;
    }

    /**
     * Only SUCCESS and FAILURE produce a message; any other code, such as NULL, is only stored.
     */
    void setTransactionStatus( short transactionStatus ) {
        this.transactionStatus = transactionStatus;
        if( this.transactionStatus == VirtualCardMessaging.TRANSACTION_SUCCESS ) {
            VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "transaction success", VirtualCardMessaging.TRANSACTION_SUCCESS, null );
            cardConnection.message(message);
        }
        if( this.transactionStatus == VirtualCardMessaging.TRANSACTION_FAILURE ) {
            VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "transaction failure", VirtualCardMessaging.TRANSACTION_FAILURE, null );
            cardConnection.message(message);
        }

    }


    private void pcdPrematureDisconnectErrMsg() {
        VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "PCD disconnected prematurely", VirtualCardMessaging.PCD_PREMATURE_DISCONNECT, null );
        cardConnection.message(message);
    }

    private void virtualCardErrMsg() {
        VirtualCardMessaging.Message message = new VirtualCardMessaging.Message( cardObject, cardId, "virtual card communication problem", VirtualCardMessaging.VIRTUAL_CARD_ERROR, null );
        cardConnection.message(message);

    }

    public void sendToCard(final byte apdu[] ) {
        cardConnection.transceiveWithCard(this, apdu, type);
    }

    Transaction transact(Pcd pcd, short type) throws IOException {
        // A different PCD is refused only while the current one is still connected. The same PCD,
        // or a replacement after a disconnect, may proceed.
        if( pcd != this.pcd && this.pcd != null && this.pcd.isConnected() ) {
            throw new IOException("TRANSACTION_BUSY");
        }
        // SOFT_TRANSACTION checks the soft permission, and every other type checks the NFC
        // permission.
        if( type == Agent.SOFT_TRANSACTION ? !cardConnection.getAllowSoftTransactions() : !cardConnection.getAllowNfcTransactions() ) {
            throw new IOException("CARD_BLOCKED");
        }

        if( pcd == null ) {
            throw new IOException("BAD_PCD");
        }

        if( !pcd.isConnected() ) {
            throw new IOException("PCD_NOT_CONNECTED");
        }

        // the watcher of a transaction that this PCD already runs also ends this one
        final boolean watched = transacting && pcd == this.pcd;
        this.pcd = pcd;
        this.type = type;
        transacting = true;

        clearTransactionFinished();
        transactionStarted(type);
        // Clears any result from the previous transaction; NULL sends no message.
        setTransactionStatus( VirtualCardMessaging.NULL );

        // poll until the pcd disconnects, then end the transaction
        final Pcd transactPcd = this.pcd;
        // One watcher thread runs per PCD and captures it, so setTransactionEnded fires once
        // that PCD disconnects, even if a later call has replaced this.pcd. Interrupting the
        // thread ends the transaction early.
        if( !watched ) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while( transactPcd.isConnected() ) {
                        // Polls every millisecond. On interruption the loop breaks and still ends
                        // the transaction.
                        try{Thread.sleep(1);}catch( InterruptedException ex ) {break;}
                    }
                    setTransactionEnded();
                }
            }).start();
        }

        // Returns the same instance, so the caller keeps the object that reports status and
        // receives callBack.
        return this;
    }
}
