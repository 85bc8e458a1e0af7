/*
 * Loads one virtual card's details, builds the CardAgentConnector that drives the card, and then
 * forwards most calls to that connector or to its Transaction. The constructor reads the card
 * details from encrypted local storage, falls back to the server's GetCardDetails call, parses the
 * JSON into fields, and registers the card in a process-wide map keyed by cardId. The auth method
 * asks the server for the card's remote endpoint. Every status sent to the app goes through
 * message, which queues it on a small thread pool. Per-card SharedPreferences hold the encryption
 * type and the remote-transaction flag, and AlarmManager holds one wakeup alarm per card.
 */
package com.ellatro.virtualcard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcManager;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages connection to and from card.
 * <p/>
 * <p>See {@link VirtualCard} for more information.
 */
final class CardConnection {
    private static final String TAG = CardConnection.class.getSimpleName();

    // Constants for managing thread pool
    private static final int INITIAL_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 5;
    /**
     * Idle workers end after 60 seconds without work, and that includes core threads because of
     * allowCoreThreadTimeOut below.
     */
    private static final long KEEP_ALIVE_TIME = 60;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private Context context = null;
    private VirtualCard cardObject = null;
    private String cardId = null;
    /**
     * This is the agent hash passed to the constructor, or the agent_hash field of the card
     * details when none was passed.
     */
    private String cardHash = null;
    /**
     * Holds the app's messaging callback and the OAuth tokens; the constructor requires
     * getVirtualCardMessaging() to be non-null.
     */
    private DynamicCredentials credentials = null;
    /**
     * Only getConnector sets this, and the constructor throws unless it is built, so every
     * delegate method below uses it without a null check.
     */
    private CardAgentConnector cardAgentConnector = null;
    private Transaction transaction = null;
    /**
     * Raw JSON of the card details. It is non-null once the constructor returns, because it is
     * either read locally or fetched, and a failed fetch throws.
     */
    private String cardDetails = null;
    /**
     * This field and the ones down to cardSpecVersion are filled from the card details JSON by
     * getConnector and are only read afterwards.
     */
    private String cardExpDate = null;
    private String cardNumber = null;
    private String cardBrand = null;
    private String cardAccessToken = null;
    private String cardAccessSecret = null;
    private String cardBrandId = null;
    private String cardDescription = null;
    private String cardAccessUrl = null;
    private String cardLogo = null;
    private String cardSpecVersion = null;
    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Each of these is appended to the vc_apiBaseUrl string resource to form an endpoint URL.
     */
    private static final String authHttpHost = "Auth";
    private static final String getCardDetailsHttpHost = "GetCardDetails";

    /**
     * Shared by every connection in the process, it maps a cardId to the VirtualCard most recently
     * loaded for it. It is a concurrent map because MessageTask reads it on pool threads while
     * constructors write to it.
     */
    private static ConcurrentHashMap<String, VirtualCard> cardConnectionMap = new ConcurrentHashMap<String, VirtualCard>();

    static ConcurrentHashMap<String, VirtualCard> getCardConnectionMap() {
        return cardConnectionMap;
    }

    /**
     * Returns null when no card with that id has finished loading in this process.
     */
    static VirtualCard getLoadedVirtualCard(String cardId) {
        return cardConnectionMap.get(cardId);
    }

    /**
     * Removes whatever card is registered under the id, even if it is not the caller's own card
     * object.
     */
    static void clearLoadedVirtualCard(String cardId) {
        cardConnectionMap.remove(cardId);
    }

    /**
     * The order matters. The card details must be known before getConnector parses them, and the
     * card enters the map only after the connector exists, so a card that fails to load never
     * replaces a working one. The constructor throws IOException on a null card, a missing
     * messaging callback, a crypto error, a failed fetch or unusable details.
     */
    CardConnection(Context context, VirtualCard cardObject, String cardId, String hash, DynamicCredentials credentials) throws IOException {
        this.cardObject = cardObject;
        this.cardId = cardId;
        this.context = context;
        this.cardHash = hash;
        this.credentials = credentials;
        transaction = new Transaction(this, this.cardObject, this.cardId);
        // There are three core threads and an unbounded queue. Messages can run on different
        // workers at the same time, so the app may receive them in a different order than they
        // were queued.
        threadPoolExecutor = new ThreadPoolExecutor(INITIAL_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>());
        // idle workers end, so a dropped connection leaves no threads behind
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        if (cardObject == null) {
            throw new IOException(Constants.NO_CARD_MESSAGE);
        } else if (credentials.getVirtualCardMessaging() == null) {
            throw new IOException("VIRTUAL_CARD_MESSAGING_NOT_IMPLEMENTED");
        }

        // A local read that fails for any reason other than a crypto error, such as
        // NO_CARD_DETAILS when no file exists, is dropped here, and the details are fetched from
        // the server instead.
        try {
            cardDetails = getCardDetailsLocal();
        } catch (IOException e) {
            // On a crypto error, Utils.clear is called for this cardId before the error is
            // rethrown, so no server fetch is tried.
            if (e.getMessage().equals(Constants.CRYPTO_ERROR_MESSAGE)) {
                Utils.clear(cardId, context);
                throw new IOException(Constants.CRYPTO_ERROR_MESSAGE);
            }
        }

        // Fetched details are not written back here; saveCardDetailsLocal does that when it is
        // called.
        if (cardDetails == null) {
            getCardDetails();
        }

        getConnector();

        cardConnectionMap.put(cardId, cardObject);
    }

    CardAgentConnector getCardAgentConnector() {
        return cardAgentConnector;
    }

    /**
     * Parses cardDetails into the card fields. Every key except behavior and agent_hash is
     * required, and a missing key ends in Utils.clear and an IOException with no message. The
     * connector is created only when agent reads as "true"; any other value, for example "false",
     * also clears the card and throws.
     */
    private void getConnector() throws IOException {
        String agentFlag = "false";
        JSONObject behaviorData = null;

        try {
            JSONObject data = new JSONObject(cardDetails);
            agentFlag = data.getString("agent");
            cardBrand = data.getString("brand");
            cardBrandId = data.getString("brand_id");
            cardDescription = data.getString("description");
            cardAccessUrl = data.getString("access_url");
            cardLogo = data.getString("logo");
            cardNumber = data.getString("number");
            cardExpDate = data.getString("exp");
            cardAccessToken = data.getString("token");
            cardAccessSecret = data.getString("secret");
            cardSpecVersion = data.getString("spec_ver");
            // A hash passed to the constructor takes priority. agent_hash is read only when no
            // hash was given, and it is then required.
            if (cardHash == null) {
                cardHash = data.getString("agent_hash");
            }
            try {
                // This key is optional; when behavior is absent, the connector receives null
                // behavior data.
                behaviorData = (JSONObject) data.get("behavior");
            } catch (JSONException e) {
                // behavior flags not in cardDetails
            }

        } catch (JSONException e) {
            Log.e(TAG, "getConnector cardDetails", e);
            Utils.clear(cardId, context);
            throw new IOException();
        }

        if (agentFlag.equals("true")) {
            cardAgentConnector = new CardAgentConnector(this, this.cardObject, cardId, behaviorData, context, cardHash, credentials);
        } else {
            Utils.clear(cardId, context);
            throw new IOException();
        }
    }

    /**
     * Fetches the card details from the GetCardDetails endpoint and keeps the data object as a
     * JSON string in cardDetails. Unlike auth, it sends no messages to the app and only throws.
     */
    private void getCardDetails() throws IOException {
        String response = null;

        try {
            // Missing tokens are reloaded from storage first. The token is sent only if one is
            // then present, while the device id is always sent.
            if (credentials.getAccessToken() == null || credentials.getTokenSecret() == null) {
                cardObject.setCredentialsFromStorage();
            }
            String url = context.getString(R.string.vc_apiBaseUrl) + getCardDetailsHttpHost;

            SimpleArrayMap<String, String> postParams = new SimpleArrayMap<String, String>();
            postParams.put(Constants.PARAM_DEVICE, credentials.getHardwareId());

            if (cardId != null) {
                postParams.put(Constants.PARAM_CARD, cardId);
            }

            if (credentials.getAccessToken() != null) {
                postParams.put(Constants.PARAM_TOKEN, credentials.getAccessToken());
            }

            response = Utils.executeHttpRequest(url, postParams, "GET", credentials);
            // This IOException is caught just below, so an empty response reports BAD_CONNECTION,
            // the same as a network failure.
            if (TextUtils.isEmpty(response)) {
                throw new IOException();
            }

        } catch (UnsupportedEncodingException e) {
            throw new IOException(Constants.BAD_PARAM_MESSAGE);
        } catch (IOException e) {
            throw new IOException(Constants.BAD_CONNECTION_MESSAGE);
        } catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
            throw new IOException(Constants.BAD_CONSUMER_MESSAGE);
        }

        JSONObject jsonObject = null;
        String status;
        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getString("status");
        } catch (JSONException e) {
            throw new IOException();
        }

        // The status must be exactly one character. "0" succeeds, while "12" or "" fails with a
        // plain IOException.
        if (status == null || status.length() != 1) {
            throw new IOException();
        }

        // Status '4' is not mapped here, so like any unknown code it gives an IOException with a
        // null message.
        char statusChar = status.toCharArray()[0];
        if (statusChar == Constants.BAD_CREDENTIAL) {
            throw new IOException(Constants.BAD_CREDENTIAL_MESSAGE);
        } else if (statusChar == Constants.BAD_DEVICE) {
            throw new IOException(Constants.BAD_DEVICE_MESSAGE);
        } else if (statusChar == Constants.NO_CARD) {
            throw new IOException(Constants.NO_CARD_MESSAGE);
        } else if (statusChar != Constants.SUCCESS) {
            throw new IOException();
        }

        try {
            // Only the data object is kept, serialised again, so getConnector later parses just
            // its fields.
            JSONObject data = (JSONObject) jsonObject.get("data");
            cardDetails = data.toString();
        } catch (JSONException e) {
            throw new IOException();
        }
    }

    /**
     * Holds the remote card endpoint returned by auth: the auth value, the ip and the ssl_port.
     * Its constructor is private, so only CardConnection creates it, and its fields do not change
     * after construction.
     */
    class RemoteConnectionData {
        private String auth = null;
        private String ip = null;
        private int port = 0;

        private RemoteConnectionData(String auth, String ip, int port) {
            this.auth = auth;
            this.ip = ip;
            this.port = port;
        }

        String getAuth() {
            return auth;
        }

        String getIp() {
            return ip;
        }

        int getPort() {
            return port;
        }
    }

    /**
     * Asks the server for the remote card endpoint. Every failure first queues a numbered message
     * to the app's VirtualCardMessaging, then throws. For example, an empty response sends code 11.
     */
    RemoteConnectionData auth(boolean defaultTransaction) throws IOException {
        String response = null;

        try {
            if (credentials.getAccessToken() == null || credentials.getTokenSecret() == null) {
                cardObject.setCredentialsFromStorage();
            }
            String url = context.getString(R.string.vc_apiBaseUrl) + authHttpHost;

            SimpleArrayMap<String, String> postParams = new SimpleArrayMap<String, String>();
            postParams.put(Constants.PARAM_DEVICE, credentials.getHardwareId());

            if (cardId != null) {
                postParams.put(Constants.PARAM_CARD, cardId);
            }

            if (credentials.getAccessToken() != null) {
                postParams.put(Constants.PARAM_TOKEN, credentials.getAccessToken());
            }

            // TRANSACT=1 is added only for a default transaction; otherwise the parameter is left
            // out rather than sent as 0.
            if (defaultTransaction) {
                postParams.put(Constants.PARAM_TRANSACT, "1");
            }

            response = Utils.executeHttpRequest(url, postParams, "GET", credentials);

        } catch (UnsupportedEncodingException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "parameter error",
                    VirtualCardMessaging.BAD_PARAM, null));
            throw new IOException(Constants.BAD_PARAM_MESSAGE);
        } catch (IOException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no connection is available",
                    VirtualCardMessaging.BAD_CONNECTION, null));
            throw new IOException(Constants.BAD_CONNECTION_MESSAGE);
        } catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "consumer data not valid",
                    VirtualCardMessaging.BAD_CONSUMER, null));
            throw new IOException(Constants.BAD_CONSUMER_MESSAGE);
        }
        // The empty check sits outside the try, so an empty response reports a remote server error
        // here rather than the connection error that getCardDetails gives.
        if (TextUtils.isEmpty(response)) {
            message(new VirtualCardMessaging.Message(cardObject, cardId,
                    "remote server error", VirtualCardMessaging.REMOTE_SERVER_ERR, null));
            throw new IOException();
        }

        JSONObject jsonObject = null;
        String status;
        JSONObject data;

        try {
            jsonObject = new JSONObject(response);
            status = jsonObject.getString("status");
        } catch (JSONException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "unknown error",
                    VirtualCardMessaging.UNKNOWN_ERR, null));
            throw new IOException();
        }

        if (status == null || status.length() != 1) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "unknown error",
                    VirtualCardMessaging.UNKNOWN_ERR, null));
            throw new IOException();
        }

        // Status codes are mapped as in getCardDetails, and SOCKET_ERR ('4') is also handled here,
        // which yields SOCKET_ERROR.
        char statusChar = status.toCharArray()[0];
        if (statusChar == Constants.BAD_CREDENTIAL) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "credential data is incorrect",
                    VirtualCardMessaging.BAD_ACCESS_TOKEN, null));
            throw new IOException(Constants.BAD_CREDENTIAL_MESSAGE);
        } else if (statusChar == Constants.BAD_DEVICE) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "device does not match in database",
                    VirtualCardMessaging.BAD_DEVICE, null));
            throw new IOException(Constants.BAD_DEVICE_MESSAGE);
        } else if (statusChar == Constants.NO_CARD) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database",
                    VirtualCardMessaging.NO_CARD, null));
            throw new IOException(Constants.NO_CARD_MESSAGE);
        } else if (statusChar == Constants.SOCKET_ERR) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "remote socket error",
                    VirtualCardMessaging.SOCKET_ERR, null));
            throw new IOException(Constants.SOCKET_ERROR_MESSAGE);
        } else if (statusChar != Constants.SUCCESS) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "unknown error",
                    VirtualCardMessaging.UNKNOWN_ERR, null));
            throw new IOException();
        }

        try {
            data = (JSONObject) jsonObject.get("data");
        } catch (JSONException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "unknown error",
                    VirtualCardMessaging.UNKNOWN_ERR, null));
            throw new IOException();
        }

        String ip;
        String port;
        int iPort;
        String auth;

        // A missing or unusable endpoint field is reported as NO_CARD, not as an unknown error.
        try {
            ip = (String) data.get("ip");
        } catch (JSONException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database",
                    VirtualCardMessaging.NO_CARD, null));
            throw new IOException(Constants.NO_CARD_MESSAGE);
        }

        try {
            // The port arrives as a JSON string and is parsed below. For example, "8443" becomes
            // 8443, while "abc" fails as NO_CARD.
            port = (String) data.get("ssl_port");
        } catch (JSONException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database",
                    VirtualCardMessaging.NO_CARD, null));
            throw new IOException(Constants.NO_CARD_MESSAGE);
        }

        try {
            iPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database",
                    VirtualCardMessaging.NO_CARD, null));
            throw new IOException(Constants.NO_CARD_MESSAGE);
        }

        try {
            auth = (String) data.get("auth");
        } catch (JSONException e) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database",
                    VirtualCardMessaging.NO_CARD, null));
            throw new IOException(Constants.NO_CARD_MESSAGE);
        }

        // An auth value shorter than 48 characters is rejected as NO_CARD: a 47-character value
        // fails and a 48-character one passes.
        if (auth.length() < 48) {
            message(new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database",
                    VirtualCardMessaging.NO_CARD, null));
            throw new IOException(Constants.NO_CARD_MESSAGE);
        }

        return new RemoteConnectionData(auth, ip, iPort);
    }

    /**
     * These transaction queries, and transact below, are all served by the single Transaction made
     * in the constructor.
     */
    boolean getLastTransactionFinished() {
        return transaction.getLastTransactionFinished();
    }

    short getLastTransactionStatus() {
        return transaction.getLastTransactionStatus();
    }

    boolean getTransactingFlag() {
        return transaction.getTransactingFlag();
    }

    /**
     * Marks the current transaction as failed without sending any message to the app.
     */
    void transactionFailure() {
        transaction.setTransactionStatus(VirtualCardMessaging.TRANSACTION_FAILURE);
    }

    Transaction transact(Pcd pcd, short policy) throws IOException {
        return transaction.transact(pcd, policy);
    }

    void setBusyFlag() {
        cardAgentConnector.setBusyFlag();
    }

    void clearBusyFlag() {
        cardAgentConnector.clearBusyFlag();
    }

    /**
     * Stores blocked=true in the card's preferences file named after the cardId. commit writes
     * synchronously, so the flag is saved before the app is told that the remote transaction
     * began, and it survives process restarts.
     */
    void setDoRemoteTransactionFlag() {
        SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("blocked", true);
        prefsEditor.commit();
        message(new VirtualCardMessaging.Message(cardObject, cardId,
                "card started a remote transaction", VirtualCardMessaging.REMOTE_TRANSACTION_STARTED, null));
    }

    /**
     * Mirrors setDoRemoteTransactionFlag: it stores false, then queues the completion message.
     */
    void clearDoRemoteTransactionFlag() {
        SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("blocked", false);
        prefsEditor.commit();
        message(new VirtualCardMessaging.Message(cardObject, cardId,
                "card finished a remote transaction", VirtualCardMessaging.REMOTE_TRANSACTION_COMPLETED, null));
    }

    /**
     * Returns false when the flag was never written for this card.
     */
    boolean getDoRemoteTransactionFlag() {
        SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        return prefs.getBoolean("blocked", false);
    }

    void activate() {
        cardAgentConnector.activated();
    }

    void deactivate() {
        cardAgentConnector.deactivated();
    }

    void messageApproval(boolean approved, ApprovalData approvalData) {
        cardAgentConnector.messageApproval(approved, approvalData);
    }

    void messageDelivery(String message) {
        cardAgentConnector.messageFromRemoteCard(message);
    }

    void wakeupAlarmTriggered() {
        cardAgentConnector.wakeupAlarmTriggered();
    }

    /**
     * The request code comes from the cardId, so each card's alarm has its own PendingIntent;
     * ScheduleAlarmsIntentService builds it the same way.
     */
    private PendingIntent buildPendingIntent() {
        Intent intent = new Intent(context, WakeupAlarmTriggered.class);
        intent.putExtra(Constants.CARD_ID_KEY, cardId);
        intent.putExtra(Constants.INTENT_HASH_KEY, cardHash);
        // Extras take no part in PendingIntent matching, and flag 0 reuses an existing
        // PendingIntent. A rebuilt intent therefore finds the earlier alarm even if cardHash
        // changed, while the first extras stay attached.
        return PendingIntent.getBroadcast(context, cardId.hashCode(), intent, 0);
    }

    /**
     * Cancels the platform alarm and also deletes the copy stored by VirtualCardAlarmManager, so
     * the two stay in step.
     */
    void cancelWakeupAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildPendingIntent());
        VirtualCardAlarmManager.deleteStoredWakeupAlarm(context, cardId);
    }

    /**
     * Replaces any earlier alarm for this card by cancelling first, then setting an exact
     * RTC_WAKEUP alarm that fires even while the device sleeps. For seconds = 30 the trigger is
     * the current time plus 30000 ms. The stored time reads the clock separately, so it can differ
     * from the alarm time by a few milliseconds.
     */
    void setWakeupAlarm(long seconds) {
        cancelWakeupAlarm();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000,
                buildPendingIntent());
        VirtualCardAlarmManager.storeWakeupAlarm(context, cardId, cardHash,
                System.currentTimeMillis() + seconds * 1000);

        // Enables the ScheduleAlarmsOnBoot component; DONT_KILL_APP keeps the app process running
        // while the setting changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context,
                ScheduleAlarmsOnBoot.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    String getCardId() {
        return cardId;
    }

    /**
     * Comes from the credentials, not from the card details.
     */
    String getHardwareId() {
        return credentials.getHardwareId();
    }

    String getCardExpDate() {
        return cardExpDate;
    }

    String getCardNumber() {
        return cardNumber;
    }

    String getCardBrand() {
        return cardBrand;
    }

    /**
     * These are the card's own access token and secret from its details, distinct from the OAuth
     * tokens held in credentials.
     */
    String getCardAccessToken() {
        return cardAccessToken;
    }

    String getCardAccessSecret() {
        return cardAccessSecret;
    }

    String getCardBrandId() {
        return cardBrandId;
    }

    String getCardAccessUrl() {
        return cardAccessUrl;
    }

    String getCardLogo() {
        return cardLogo;
    }

    String getCardSpecVersion() {
        return cardSpecVersion;
    }

    String getCardAgentHash() {
        return cardHash;
    }

    String getCardDescription() {
        return cardDescription;
    }

    /**
     * Reads the encrypted card details file named after the cardId. The encryption type comes from
     * the card's encrypt preference, default 0, and the same value goes to both getFile and
     * decrypt. A missing file throws NO_CARD_DETAILS.
     */
    private String getCardDetailsLocal() throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        byte[] cardDetailsBytes = Utils.getFile(cardId + "_cardDetails", prefs.getInt("encrypt", 0), context);

        if (cardDetailsBytes == null) {
            throw new IOException("NO_CARD_DETAILS");
        }

        cardDetailsBytes = Utils.decrypt(cardDetailsBytes, prefs.getInt("encrypt", 0), context, cardObject, credentials);
        // Decoded with the platform default charset, matching getBytes in saveCardDetailsLocal.
        return new String(cardDetailsBytes);
    }

    /**
     * Encrypts and writes cardDetails using the same encrypt preference that getCardDetailsLocal
     * reads, so that value must not change in between for the file to read back.
     */
    void saveCardDetailsLocal() throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        byte[] cardDetailsBytes = cardDetails.getBytes();
        cardDetailsBytes = Utils.encrypt(cardDetailsBytes, prefs.getInt("encrypt", 0), context, cardObject, credentials);
        Utils.saveFile(cardId + "_cardDetails", cardDetailsBytes, prefs.getInt("encrypt", 0), context);
    }

    boolean getBusyFlag() {
        return cardAgentConnector.getBusyFlag();
    }

    AidRegistration getAidRegistration() {
        return cardAgentConnector.getAidRegistration();
    }

    boolean getAllowNfcTransactions() {
        return cardAgentConnector.getAllowNfcTransactions();
    }

    boolean getAllowSocketTransactions() {
        return cardAgentConnector.getAllowSocketTransactions();
    }

    boolean getAllowSoftTransactions() {
        return cardAgentConnector.getAllowSoftTransactions();
    }

    void connect() throws IOException {
        cardAgentConnector.connect();
    }

    void disconnect() throws IOException {
        cardAgentConnector.disconnect();
    }

    void transceive(TransceiveData transceiveData) throws IOException {
        cardAgentConnector.transceive(transceiveData);
    }

    void postTransceive(TransceiveData transceiveData) throws IOException {
        cardAgentConnector.postTransceive(transceiveData);
    }

    void saveState() throws IOException {
        cardAgentConnector.saveState();
    }

    /**
     * The caller chooses encryptionType here; it is not read from the encrypt preference as it is
     * for the card details.
     */
    void saveStateLocal(int encryptionType) throws IOException {
        cardAgentConnector.saveStateLocal(encryptionType);
    }

    void clearStateLocal() throws IOException {
        cardAgentConnector.clearStateLocal();
    }

    /**
     * Goes through the same queue as status messages, with the approval flag and approval data
     * attached.
     */
    void postMessage(String message, boolean userApprovalRequired, ApprovalData approvalData) {
        message(new VirtualCardMessaging.Message(cardObject, cardId,
                message, VirtualCardMessaging.POST_MESSAGE, userApprovalRequired, approvalData));
    }

    /**
     * Returns at once and delivers on a pool thread, so virtualCardMessage can be called off the
     * caller's thread and concurrently with itself.
     */
    synchronized void message(VirtualCardMessaging.Message message) {
        threadPoolExecutor.execute(new MessageTask(message));
    }

    private class MessageTask implements Runnable {
        private final VirtualCardMessaging.Message message;

        private MessageTask(VirtualCardMessaging.Message message) {
            this.message = message;
        }

        public void run() {
            // Another card object loaded under this cardId has taken the map entry, so this
            // card's connection is stale.
            VirtualCard loadedCard = cardConnectionMap.get(cardId);
            if (loadedCard != null && loadedCard != cardObject) {
                cardObject.clearCardConnection();
            }
            // The staleness check above still runs for a null message; only delivery is skipped.
            // Delivery happens even when the connection was just cleared.
            if (this.message != null) {
                credentials.getVirtualCardMessaging().virtualCardMessage(this.message);
            }
        }
    }

    void transactionFinished() {
        cardAgentConnector.transactionFinished();
    }

    void transactionStarted() {
        cardAgentConnector.transactionStarted();
    }

    void sentApdu() {
        cardAgentConnector.sentApdu();
    }

    void transceiveWithCard(Transaction transaction, byte[] data, short type) {
        cardAgentConnector.process(transaction, data, type);
    }

    /**
     * Builds a new LocalDatabase on each call and returns null only when cardId is null.
     */
    LocalDatabase getLocalDatabase() {
        if (cardId != null) {
            return new LocalDatabase(context, cardId);
        } else {
            return null;
        }
    }

    /**
     * Registers AIDs at runtime only on Lollipop and later, where CardEmulation supports it. On
     * older versions this does nothing. An AID group that the platform refuses, such as one with
     * no AID, throws AID_REGISTRATION_FAILED.
     */
    void registerAids(AidRegistration aidRegistration) throws IOException {
        if (aidRegistration == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                String category = aidRegistration.getCategory();
                ArrayList<String> aidList = aidRegistration.getAidListCopy();

                NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
                // The AIDs are registered for ApduService under the given category, and a later
                // call for the same category replaces the earlier set.
                CardEmulation cardEmulation = CardEmulation.getInstance(nfcManager.getDefaultAdapter());
                cardEmulation.registerAidsForService(new ComponentName(context, ApduService.class),
                        category, aidList);
            } catch (IllegalArgumentException e) {
                throw new IOException("AID_REGISTRATION_FAILED");
            }
        }
    }
}
