package com.ellatro.virtualcard;

import java.io.IOException;
import java.io.Serializable;

import javacard.framework.APDU;
import javacard.framework.ISOException;

import org.json.JSONObject;

/**
 * Base class for card agents.
 * <p>
 * Methods without a 'final' or 'abstract' modifier are optional callbacks for agents.
 * The protected final methods let agents use the functions of the card connection;
 * those that need the connection throw an IOException ("NO_METHOD_AVAILABLE")
 * while the agent has none.
 */
public abstract class Agent implements Serializable {

    /**
     * Agents are Serializable, so transient fields below come back null after deserialization and
     * stay null until init runs again.
     */
    private static final long serialVersionUID = 1L;
    private static final String VERSION = "5.0.0";

    /**
     * Transaction type constant for a transaction arriving over NFC.
     * @see #SOCKET_TRANSACTION
     * @see #SOFT_TRANSACTION
     */
    public static final short NFC_TRANSACTION = 0x0001;

    /**
     * Transaction type constant for a transaction arriving via a socket connection.
     * @see #NFC_TRANSACTION
     * @see #SOFT_TRANSACTION
     */
    public static final short SOCKET_TRANSACTION = 0x0011;

    /**
     * Transaction type constant for a transaction arriving from a soft terminal.
     * @see #NFC_TRANSACTION
     * @see #SOCKET_TRANSACTION
     */
    public static final short SOFT_TRANSACTION = 0x0021;



    /**
     * Encryption mode for {@link #saveStateLocal(int)}: the state is not encrypted.
     * @see #ENCRYPT_WITH_ANDROID_KEY_STORE_KEY
     * @see #ENCRYPT_WITH_TOKEN_SECRET
     * @see #STORE_IN_SE
     */
    public static final short NO_ENCRYPTION = 0x0000;

    /**
     * Encryption mode for {@link #saveStateLocal(int)}: the state is encrypted
     * with a key kept in the AndroidKeyStore.
     * @see #ENCRYPT_WITH_TOKEN_SECRET
     * @see #STORE_IN_SE
     * @see #NO_ENCRYPTION
     */
    public static final short ENCRYPT_WITH_ANDROID_KEY_STORE_KEY = 0x0001;

    /**
     * Encryption mode for {@link #saveStateLocal(int)}: the state is encrypted
     * with a key derived from the token secret of the virtual card.
     * @see #ENCRYPT_WITH_ANDROID_KEY_STORE_KEY
     * @see #STORE_IN_SE
     * @see #NO_ENCRYPTION
     */
    public static final short ENCRYPT_WITH_TOKEN_SECRET = 0x0003;

    /**
     * Mode for {@link #saveStateLocal(int)}: the state is kept in a secure element.
     * @see #ENCRYPT_WITH_ANDROID_KEY_STORE_KEY
     * @see #ENCRYPT_WITH_TOKEN_SECRET
     * @see #NO_ENCRYPTION
     */
    public static final short STORE_IN_SE = 0x0010;



    /**
     * AID category name for payment AIDs.
     * @see #setAidCategory(String)
     */
    @Deprecated
    public static final String AID_CATEGORY_PAYMENT = "payment";

    /**
     * Not serialized: after deserialization the connection is null, so every connection-backed
     * method throws IOException NO_METHOD_AVAILABLE until init attaches a new one.
     */
    private transient CardConnection cardConnection = null;
    private transient JSONObject agentBehavior = null;

    /**
     * These flags and the AID registration are serialized with the agent, so settings made in
     * create survive a save and restore.
     */
    private boolean proprietaryApplet = false;
    private boolean allowNfc = false;
    private boolean allowSocket = false;
    private boolean allowSoft = false;
    private AidRegistration aidRegistration = null;
    private boolean useLocalDatabase = false;
    /**
     * Transient like the connection. It is filled only in init, and only when useLocalDatabase was
     * called before init.
     */
    private transient LocalDatabase localDatabase = null;


    /**
     * Installation entry point; subclasses provide their own and call
     * {@link #register(CardAgentConnector)} on a new instance.
     * @param cardAgentConnector the vehicle for this agent to connect to the virtual card
     */
    public static void install(CardAgentConnector cardAgentConnector) {}

    /**
     * Registers this agent instance with the connector.
     */
    protected final void register(CardAgentConnector cardAgentConnector) {
        // The connector keeps this instance. A subclass's install creates the agent and calls
        // this.
        cardAgentConnector.setInstance(this);
    }


    /**
     * Attaches the card connection and behavior; also fetches the local database
     * when the agent asked for it.
     */
    public final void init(CardConnection cardConnection, JSONObject agentBehavior) {
        this.cardConnection = cardConnection;
        this.agentBehavior = agentBehavior;
        // useLocalDatabase must be set before init. Calling it later leaves the field null until
        // init runs again. A null connection leaves any database fetched by an earlier init in
        // place.
        if (useLocalDatabase && this.cardConnection != null) {
            localDatabase = this.cardConnection.getLocalDatabase();
        }
    }

    /**
     * Called to create the agent's environment.
     * @see #setAidCategory(String)
     * @see #registerAid(byte[])
     * @see #registerAids()
     * @see #setProprietary()
     * @see #useLocalDatabase()
     * @see #allowNfcTransactions()
     * @see #allowSocketTransactions()
     * @see #allowSoftTransactions()
     */
    public void create() {}

    /**
     * Called when the agent is activated.
     */
    public void activated() {}

    /**
     * Called when the agent is deactivated.
     */
    public void deactivated() {}

    /**
     * Called when the remote card disconnects.
     */
    public void disconnected() {}

    /**
     * Called after an APDU was sent.
     */
    public void sentApdu() {}

    /**
     * Called when a transaction starts.
     */
    public void transactionStarted() {}

    /**
     * Called when a transaction ends.
     */
    public void transactionFinished() {}

    /**
     * Called when a wakeup alarm triggers.
     * @see #setWakeupAlarm(long)
     * @see #cancelWakeupAlarm()
     */
    public void wakeupAlarmTriggered() {}

    /**
     * Called after the user approved or denied a request made with postMessage.
     * @param approved whether the user approved (true) or denied (false)
     * @param approvalData the answer data, if any
     * @see #postMessage(String, boolean, ApprovalData)
     */
    public void messageApproval(boolean approved, ApprovalData approvalData) {}

    /**
     * Called with a message from the remote card.
     * @param msg the message
     */
    public void messageFromRemoteCard(String msg) {}

    /**
     * Called when a command APDU is available for the agent; the agent handles
     * and responds to it.
     * @param apdu the APDU buffer and control object
     */
    public abstract void process(APDU apdu) throws ISOException;



    //---------------------------------------------------------------------------------------------
    //  --- agent methods that are callable from within agents ---
    //---------------------------------------------------------------------------------------------

    /**
     * @return the version of this agent framework
     */
    protected final String getVersion() {
        // Fixed framework version string, separate from serialVersionUID.
        return Agent.VERSION;
    }

    /**
     * Marks this agent as proprietary.
     * @see #setAidCategory(String)
     */
    protected final void setProprietary() {
        // Only sets a flag, read back through getProprietaryApplet. Nothing is cleared or
        // registered here.
        this.proprietaryApplet = true;
    }

    /**
     * Selects the category of the AIDs to be registered.<br>
     * Any existing aid registration is replaced by a new, empty one.
     * @param aidCategory the category name
     * @see #registerAid(byte[])
     * @see #registerAids()
     */
    protected final void setAidCategory(String aidCategory) {
        // The new registration drops every AID added before, so call this before registerAid, not
        // after.
        this.aidRegistration = new AidRegistration(aidCategory);
    }

    /**
     * Adds an AID to be registered for this agent.
     * @param aid the AID to be registered
     * @throws IOException if the aid category was not set first by calling {@link #setAidCategory(String)}
     * @see #registerAids()
     */
    protected final void registerAid(byte[] aid) throws IOException {
        // AIDs are held inside the registration object, so one must exist before an AID can be
        // added.
        if (this.aidRegistration == null) {
            throw new IOException("SET_AID_CATEGORY_FIRST");
        }
        this.aidRegistration.registerAid(aid);
    }

    /**
     * Registers the collected AIDs through the card connection.
     * @throws IOException if there is no card connection, the aid category was not set first or
     * the platform refuses the AID group
     * @see #setAidCategory(String)
     * @see #registerAid(byte[])
     */
    protected final void registerAids() throws IOException {
        // The connection is checked first, so with neither a connection nor a category this
        // reports NO_METHOD_AVAILABLE. Every connection-backed method below uses the same guard
        // instead of failing with a NullPointerException.
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        if (this.aidRegistration == null) {
            throw new IOException("SET_AID_CATEGORY_FIRST");
        }
        // Hands over the whole registration, meaning every AID added since the last
        // setAidCategory.
        cardConnection.registerAids(this.aidRegistration);
    }

    /**
     * Allow this agent to process transactions over NFC.
     */
    protected final void allowNfcTransactions() {
        // Only records the flag, read back by getAllowNfcTransactions. All three transport flags
        // start false.
        allowNfc = true;
    }

    /**
     * Allow this agent to process transactions via soft terminals.
     */
    protected final void allowSoftTransactions() {
        allowSoft = true;
    }

    /**
     * Allow this agent to process transactions via a socket.
     */
    protected final void allowSocketTransactions() {
        allowSocket = true;
    }

    /**
     * Default. Deny NFC transactions.
     */
    protected final void denyNfcTransactions() {
        allowNfc = false;
    }

    /**
     * Default. Deny soft terminal transactions.
     */
    protected final void denySoftTransactions() {
        allowSoft = false;
    }

    /**
     * Default. Deny socket transactions.
     */
    protected final void denySocketTransactions() {
        allowSocket = false;
    }

    /**
     * Requests a LocalDatabase instance, which is fetched from the card
     * connection during {@link #init(CardConnection, JSONObject)}.
     */
    protected final void useLocalDatabase() {
        // Takes effect only if called before init, since init is where the database is fetched.
        useLocalDatabase = true;
    }

    /**
     * Sets the busy flag of the virtual card.
     * @see #clearBusy()
     */
    protected final void setBusy() throws IOException {
        // The flag stays set until clearBusy is called. While it is set, ApduService answers no
        // command APDUs for this card.
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.setBusyFlag();
    }

    /**
     * @return the agent's Aid Registration object
     * @see AidRegistration
     */
    protected final AidRegistration getAidRegistration() {
        // Returns the live object, not a copy. It is null until setAidCategory has been called.
        return this.aidRegistration;
    }

    /**
     * @return whether this agent is allowed to process transactions via NFC
     */
    protected final boolean getAllowNfcTransactions() {
        return this.allowNfc;
    }

    /**
     * @return whether this agent is allowed to process transactions via soft terminals
     */
    protected final boolean getAllowSoftTransactions() {
        return this.allowSoft;
    }

    /**
     * @return whether this agent is allowed to process transactions via a socket
     */
    protected final boolean getAllowSocketTransactions() {
        return this.allowSocket;
    }

    /**
     * @return this agent's proprietary status flag
     */
    protected final boolean getProprietaryApplet() {
        return this.proprietaryApplet;
    }


    /**
     * @return the hardware id reported by the card connection
     */
    protected final String getHardwareId() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        return cardConnection.getHardwareId();
    }

    /**
     * @return the cardId of the card that has this agent registered
     */
    protected final String getCardId() throws IOException {
        if (cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        return cardConnection.getCardId();
    }

    /**
     * Sets a wake-up alarm.
     * @param secFromNow seconds from now until the alarm triggers
     * @see #cancelWakeupAlarm()
     * @see #wakeupAlarmTriggered()
     */
    protected final void setWakeupAlarm(long secFromNow) throws IOException {
        // The value goes to the connection as given. This class does not check for zero or
        // negative seconds.
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        cardConnection.setWakeupAlarm(secFromNow);
    }

    /**
     * Cancels a wake-up alarm set before by this agent.
     * @see #setWakeupAlarm(long)
     * @see #wakeupAlarmTriggered()
     */
    protected final void cancelWakeupAlarm() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        cardConnection.cancelWakeupAlarm();
    }

    /**
     * @return flag that reflects whether the virtual card is currently in a transaction
     */
    protected final boolean getTransacting() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        return cardConnection.getTransactingFlag();
    }

    /**
     * @return flag that reflects whether the last transaction was finished
     * @see #postTransceive(TransceiveData)
     * @see #transceive(TransceiveData)
     */
    protected final boolean getTransactionFinished() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        return cardConnection.getLastTransactionFinished();
    }

    /**
     * Marks the current transaction as failed.
     * @see #postTransceive(TransceiveData)
     * @see #transceive(TransceiveData)
     */
    protected final void transactionFailure() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        // Only forwards the failure to the connection. No local state changes here.
        cardConnection.transactionFailure();
    }

    /**
     * Clears the busy flag of the virtual card.
     * @see #setBusy()
     */
    protected final void clearBusy() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.clearBusyFlag();
        return;
    }



    /**
     * Connects through the card connection.
     * @see #disconnect()
     */
    protected final void connect() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.connect();
    }

    /**
     * Disconnects through the card connection.
     * @see #connect()
     */
    protected final void disconnect() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.disconnect();
    }

    /**
     * Deactivates through the card connection.
     */
    protected final void deactivate() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.deactivate();
    }

    /**
     * Hands the data to the card connection for a transceive.
     * @param transceiveData the data to be exchanged
     */
    protected final void transceive(TransceiveData transceiveData) throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.transceive(transceiveData);
    }

    /**
     * Hands the data to the card connection for a posted transceive.
     * @param transceiveData the data to be exchanged
     */
    protected final void postTransceive(TransceiveData transceiveData) throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        // Same guard and hand-off as transceive. The difference between the two lies in the
        // connection.
        this.cardConnection.postTransceive(transceiveData);
    }


    /**
     * @return the do remote transaction flag of the card connection
     */
    protected final boolean getDoTransactionFlag() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        return cardConnection.getDoRemoteTransactionFlag();
    }

    /**
     * Sets the do remote transaction flag.
     */
    protected final void setDoTransactionFlag() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        cardConnection.setDoRemoteTransactionFlag();
    }

    /**
     * Used to clear the do transaction flag
     */
    protected final void clearDoTransactionFlag() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        cardConnection.clearDoRemoteTransactionFlag();
    }


    /**
     * @return the JSONObject that holds the behavior of the agent
     */
    protected final JSONObject getAgentBehavior() {
        // Null if init was never called, was called with null, or the agent was deserialized and
        // not yet re-initialised.
        return this.agentBehavior;
    }

    /**
     * @return the LocalDatabase, or null if {@link #useLocalDatabase()} was not called
     */
    protected final LocalDatabase getLocalDatabase() {
        // Also null when init ran with no connection, or when useLocalDatabase was called only
        // after init.
        return this.localDatabase;
    }


    /**
     * Posts a message through the card connection, optionally asking the user for approval.
     * @param msg the message
     * @param getApproval whether the user should be asked for approval
     * @param approvalData the data the user is asked to fill in, if any
     * @throws IOException if there is no card connection or posting fails
     * @see #messageApproval(boolean, ApprovalData)
     */
    protected final void postMessage(String msg, boolean getApproval, ApprovalData approvalData) throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        // approvalData is passed on as given. A null value is not rejected here.
        this.cardConnection.postMessage(msg, getApproval, approvalData);
    }

    /**
     * Saves the agent's state through the card connection.
     */
    protected final void saveState() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.saveState();
    }

    /**
     * Saves the agent's state locally.
     * @param encryptionMode one of the encryption/storage constants
     * @see #STORE_IN_SE
     * @see #ENCRYPT_WITH_ANDROID_KEY_STORE_KEY
     * @see #ENCRYPT_WITH_TOKEN_SECRET
     * @see #NO_ENCRYPTION
     */
    protected final void saveStateLocal(int encryptionMode) throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        // The mode is passed through unchecked. This class does not test it against the constants
        // above.
        this.cardConnection.saveStateLocal(encryptionMode);
    }

    /**
     * Clears the locally saved state of this agent.
     * @see #saveStateLocal(int)
     */
    protected final void clearStateLocal() throws IOException {
        if (this.cardConnection == null) {
            throw new IOException("NO_METHOD_AVAILABLE");
        }
        this.cardConnection.clearStateLocal();
    }

}
