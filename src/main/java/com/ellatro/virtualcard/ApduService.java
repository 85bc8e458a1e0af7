/*
 * Receives command APDUs from an NFC reader through Android host card emulation and hands them to
 * the virtual card held in a static field set through setVirtualCard. The first APDU after a
 * deactivation connects and starts a new transaction, later APDUs go into that same transaction,
 * and the card's answer comes back later through receiveFromCard. The active card's id and hash
 * are kept in shared preferences so that onCreate can reload the card when the service is started
 * again, and the outcome of that load is announced by broadcast intents.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

/**
 * Host card emulation service that forwards command APDUs to the active
 * virtual card and remembers that card in shared preferences.
 */
public class ApduService extends HostApduService implements Pcd {

    private static final String TAG = "ApduService";

    /**
     * Compared byte for byte in processCommandApdu when no card is active; RAPDU_SELECT_PPSE is
     * returned for an exact match.
     */
    private static final byte[] CAPDU_SELECT_PPSE = {
            (byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)0x0E, (byte)0x32,
            (byte)0x50, (byte)0x41, (byte)0x59, (byte)0x2E, (byte)0x53, (byte)0x59,
            (byte)0x53, (byte)0x2E, (byte)0x44, (byte)0x44, (byte)0x46, (byte)0x30,
            (byte)0x31, (byte)0x00
    };

    private static final byte[] RAPDU_SELECT_PPSE = {
            (byte)0x6F, (byte)0x15, (byte)0x84, (byte)0x0E, (byte)0x32, (byte)0x50,
            (byte)0x41, (byte)0x59, (byte)0x2E, (byte)0x53, (byte)0x59, (byte)0x53,
            (byte)0x2E, (byte)0x44, (byte)0x44, (byte)0x46, (byte)0x30, (byte)0x31,
            (byte)0xA5, (byte)0x03, (byte)0xBF, (byte)0x0C, (byte)0x00, (byte)0x90,
            (byte)0x00
    };

    /**
     * Status words returned when there is no card, when starting a transaction fails, and when the
     * card reports a transceive exception, in that order.
     */
    private static final byte[] ERROR_SW_NO_ACTIVE_CARD                  =
            new byte[] {(byte)0x6F, (byte)0x00};
    private static final byte[] ERROR_SW_NEW_TRANSACTION_EXCEPTION       =
            new byte[] {(byte)0x6F, (byte)0x01};
    private static final byte[] ERROR_SW_TRANCEIVE_EXCEPTION             =
            new byte[] {(byte)0x6F, (byte)0x02};

    /**
     * Static, so the active card and context outlive a single service instance and can be set
     * through setVirtualCard before any service exists.
     */
    private static VirtualCard card = null;
    private static Context context = null;
    private static Intent intent = null;
    /**
     * Set when the active card was cleared while no context was known; the stored card is cleared
     * once onCreate or getSavedVirtualCardDetails has a context.
     */
    private static boolean setCardPrefNull = false;

    /**
     * Per instance; true from the first APDU of a transaction until onDeactivated, and it decides
     * whether processCommandApdu starts a new transaction.
     */
    private boolean connected = false;

    /**
     * Created by transactWithNfcPcd on connect and reused for every following APDU until the next
     * deactivation.
     */
    private Transaction transaction;


    /**
     * Callback for the card's answer: the APDU is relayed as is, or the transceive-exception
     * status word is sent when an exception is reported.
     */
    @Override
    public void receiveFromCard(byte[] apdu, boolean transactionSuccess, IOException e) {
        if (e == null) {
            sendResponseApdu(apdu);
        } else {
            sendResponseApdu(ERROR_SW_TRANCEIVE_EXCEPTION);
        }
    }

    /**
     * Throws rather than reconnecting, so a second connect with no disconnect in between fails;
     * processCommandApdu only calls it when isConnected is false.
     */
    public void connect() throws IOException {
        if (connected) {
            throw new IOException("ALREADY_CONNECTED");
        }
        connected = true;
    }

    @Override
    public void disconnect() throws IOException {
        if (!connected) {
            throw new IOException("ALREADY_DISCONNECTED");
        }
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }


    /**
     * Returns false and leaves the stored values as they are when context is null; unlike
     * setVirtualCard it also clears the apiBaseUrl entry.
     */
    private static boolean clearSharedPrefs(Context context) {
        if (context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "com.ellatro.virtualcard.ActiveCard", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("cardId", null);
            editor.putString("apiBaseUrl", null);
            editor.putString("hash", null);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Takes the context from the card when none is set yet. With a context, the card's id and
     * hash, or nulls for a null card, are written with apply, which saves asynchronously; without
     * one, a null card only marks the clear as pending. The static card is replaced in every case.
     */
    public static void setVirtualCard(final VirtualCard card) {
        if (ApduService.context == null && card != null) {
            ApduService.context = card.getContext();
        }
        if (ApduService.context != null) {
            setCardPrefNull = false;
            SharedPreferences sharedPref = ApduService.context.getSharedPreferences(
                    "com.ellatro.virtualcard.ActiveCard", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            if (card != null) {
                editor.putString("cardId", card.getVirtualCardId());
                editor.putString("hash", card.getVirtualCardAgentHash());
            } else {
                editor.putString("cardId", null);
                editor.putString("hash", null);
            }
            editor.apply();
        } else if (card == null) {
            // no context yet: clear the saved card once one is available
            setCardPrefNull = true;
        }
        ApduService.card = card;
    }

    public static VirtualCard getVirtualCard() {
        return card;
    }


    /**
     * Snapshot of the stored id and hash, read once at construction; later changes to the
     * preferences do not show up in it.
     */
    public static class CardDetails {
        private String cardId;
        private String hash;

        private CardDetails(Context context) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "com.ellatro.virtualcard.ActiveCard", Context.MODE_PRIVATE);
            this.cardId = sharedPref.getString("cardId", null);
            this.hash = sharedPref.getString("hash", null);
        }

        public String getCardId() {
            return cardId;
        }

        @Deprecated
        public String getNotificationSenderId() {
            return null;
        }

        public String getHash() {
            return hash;
        }
    }

    /**
     * A pending clear is carried out with the given context before reading, so a card set to null
     * while no context existed is not returned.
     */
    public static CardDetails getSavedVirtualCardDetails(Context context) {
        if (setCardPrefNull) {
            setCardPrefNull = clearSharedPrefs(context);
        }
        return new CardDetails(context);
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed, which runs onCreate
     * and reloads the card from preferences.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Receivers built on BaseCardBroadcastReceiver drop intents whose package extra differs from
     * their own package name; cardId may be null.
     */
    @NonNull
    private Intent createIntent(final String cardId, final String message) {
        final Intent intent = new Intent("com.ellatro.virtualcard.ApduService.intent.MESSAGE");
        intent.putExtra("package", getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("cardId", cardId);
        return intent;
    }

    /**
     * Does nothing when no card id is stored. A card already loaded in memory is reused and its
     * details written back; otherwise, unless default credentials are required for a fast load, a
     * new card is built and loaded and CARD_LOADED or CARD_LOAD_FAILED is broadcast. When they are
     * required the stored card is cleared and the failure broadcast.
     */
    private void loadCardFromPrefs() {

        SharedPreferences sharedPref = getSharedPreferences(
                "com.ellatro.virtualcard.ActiveCard", Context.MODE_PRIVATE);
        final String cardId = sharedPref.getString("cardId", null);
        if (cardId != null) {
            ApduService.card = VirtualCard.getLoadedVirtualCard(cardId);
            if (ApduService.card != null) {
                ApduService.setVirtualCard(ApduService.card);
            } else if (!DefaultCredentials.isRequiredForFastLoad(context, cardId)) {
                ApduService.card = VirtualCardBuilder.cardId(cardId)
                        .cardAgentCodeHash(sharedPref.getString("hash", null))
                        .virtualCardMessaging(
                                new VirtualCardMessaging() {
                                    // Handles messages from the newly built card: an ended
                                    // transaction is broadcast, and completed creation makes the
                                    // message's card the active one.
                                    @Override
                                    public void virtualCardMessage(Message message) {
                                        switch (message.getCode()) {
                                            case TRANSACTION_ENDED:
                                                sendBroadcast(createIntent(cardId, "CARD_TRANSACTION_ENDED"));
                                                break;
                                            case CARD_CREATION_COMPLETED:
                                                setVirtualCard(message.getVirtualCard());
                                                break;
                                        }
                                    }
                                })
                        .context(ApduService.this)
                        .build();
                try {
                    ApduService.card.load();
                } catch (IOException e) {
                    // A failed load leaves no active card, so later APDUs get the no-card status
                    // word.
                    ApduService.card = null;
                }
                if (ApduService.card != null) {
                    sendBroadcast(createIntent(cardId, "CARD_LOADED"));
                } else {
                    sendBroadcast(createIntent(cardId, "CARD_LOAD_FAILED"));
                }
            } else {
                ApduService.setVirtualCard(null);
                sendBroadcast(createIntent(cardId, "CARD_LOAD_FAILED"));
            }
        }
    }

    @Override
    public void onCreate() {
        ApduService.context = this; // new context every Service start
        // Carries out a clear deferred by setVirtualCard(null) while no context existed, so the
        // load below cannot pick up the cleared card.
        if (setCardPrefNull) {
            setCardPrefNull = clearSharedPrefs(ApduService.context);
        }
        if (ApduService.card == null) {
            loadCardFromPrefs();
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle bundle) {
        boolean cardIsBusy;
        try {
            // With no card set this call throws a NullPointerException, which is a
            // RuntimeException, so it is logged and busy is taken as false; the missing card is
            // handled below.
            cardIsBusy = ApduService.card.getBusyFlag();
        } catch (RuntimeException e) {
            if (e.getMessage() != null) {
                Log.e(ApduService.TAG, e.getMessage());
            } else {
                Log.e(ApduService.TAG, "card.getBusyFlag()", e);
            }
            cardIsBusy = false;
        }
        // For a busy or missing card the matching message is sent on a new thread, so this call
        // does not wait on the messaging callback; with no messaging at all a CARD_STATE_ERROR
        // broadcast is sent.
        if (ApduService.card == null || cardIsBusy) {
            if (ApduService.card != null) {
                final VirtualCard busyCard = ApduService.card;
                new Thread(
                        new Runnable() {
                            public void run() {
                                VirtualCardMessaging.Message message =  new VirtualCardMessaging.Message(
                                        busyCard,
                                        busyCard.getVirtualCardId(),
                                        "apdu service -> card is busy error",
                                        VirtualCardMessaging.CARD_IS_BUSY
                                );
                                busyCard.getVirtualCardMessaging().virtualCardMessage(message);
                            }
                        }
                ).start();
            } else if (VirtualCard.getDefaultVirtualCardMessaging() != null) {
                new Thread(
                        new Runnable() {
                            public void run() {
                                VirtualCardMessaging.Message message =  new VirtualCardMessaging.Message(
                                        null,
                                        null,
                                        "apdu service -> no card error",
                                        VirtualCardMessaging.NO_CARD
                                );
                                VirtualCard.getDefaultVirtualCardMessaging().virtualCardMessage(message);
                            }
                        }
                ).start();
            } else {
                sendBroadcast(createIntent(null, "CARD_STATE_ERROR"));
            }
        }
        // Returning null tells Android the response comes later through sendResponseApdu, here
        // from receiveFromCard. If connecting or starting the transaction fails, connected is
        // reset so the next APDU tries again.
        if (ApduService.card != null && !cardIsBusy) {
            if (!isConnected()) {
                try {
                    connect();
                    transaction = ApduService.card.transactWithNfcPcd(this);
                } catch (IOException e) {
                    connected = false;
                    return ApduService.ERROR_SW_NEW_TRANSACTION_EXCEPTION;
                }
            }
            transaction.sendToCard(apdu);
            return null;
        }
        if (ApduService.card == null) {
            // Arrays.equals needs the same length and every byte equal, so any differing or extra
            // byte gets the no-card status word.
            if (Arrays.equals(ApduService.CAPDU_SELECT_PPSE, apdu)) {
                return ApduService.RAPDU_SELECT_PPSE; // answer PPSE select even without a card
            }
            return ApduService.ERROR_SW_NO_ACTIVE_CARD;
        }
        // Reached only for a busy card, so no response is returned from this call.
        return null;
    }

    /**
     * Ends the connection so the next APDU starts a new transaction; the exception thrown when
     * already disconnected is ignored. A stored intent, if any, is then started as an activity.
     */
    @Override
    public void onDeactivated(int reason) {
        try {
            disconnect();
        } catch (IOException e) {
        }
        if (ApduService.intent != null) {
            startActivity(ApduService.intent);
        }
    }

}
