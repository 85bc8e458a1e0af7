/*
 * Builds and holds one virtual card for a card ID. It resolves the card's credentials, messaging
 * hook and hardware ID at construction, preferring explicit arguments, then values stored in
 * DefaultCredentials, then platform or static defaults. load() must run before most accessors,
 * which forward to the CardConnection that load() creates; until then, and after
 * clearCardConnection(), they throw CARD_HAS_NOT_BEEN_LOADED. Credentials can be replaced later
 * through the ISet setter, which writes into the same DynamicCredentials object the constructor
 * filled and then passed to CardConnection by load().
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Instances are created through VirtualCardBuilder, because the constructor is package-private.
 */
public class VirtualCard {
	/**
	 * Null until load() succeeds, and null again after clearCardConnection(); the accessors test
	 * this field to decide whether to throw.
	 */
	private CardConnection cardConnection;
	
	/**
	 * The per-card SharedPreferences file is named PREFS_PREFIX + cardId, so each card ID gets its
	 * own preferences.
	 */
	static final String PREFS_PREFIX = "com.ellatro.virtualcard.";
	
	/**
	 * Fallback messaging hook: a card built without its own hook takes this reference at
	 * construction. Changing it later does not affect cards that already exist.
	 */
	private static VirtualCardMessaging defaultVirtualCardMessaging = null;
	public static void setDefaultVirtualCardMessaging(VirtualCardMessaging vcm) {
		defaultVirtualCardMessaging = vcm;
	}
	static VirtualCardMessaging getDefaultVirtualCardMessaging() {
		return defaultVirtualCardMessaging;
	}
	
	/**
	 * Get an instance of a previously-loaded virtual card by ID
	 * @param cardId The ID of the virtual card to retrieve
	 * @return A reference to a previously loaded virtual card
	 */
	public static VirtualCard getLoadedVirtualCard(String cardId){
		return CardConnection.getLoadedVirtualCard(cardId);
	}
	
	/**
	 * Remove a VirtualCard object from memory and clear its stored data
	 * @param cardId virtual card to clear out
	 */
	public static void clearVirtualCard(String cardId, Context context) {
		// Clear from memory
		if (getLoadedVirtualCard(cardId) != null) {
			getLoadedVirtualCard(cardId).clearCardConnection();
		}
		// Remove from the loaded card cache
		CardConnection.clearLoadedVirtualCard(cardId);
		
		// Clear the stored data
		Utils.clear(cardId, context);
	}

	/**
	 * @param context [Required]
	 * @param cardId [Required]
	 * @param hash card agent code hash, may be null
	 * @param tokenSecret [Required] - or null if set globally
	 * @param accessToken [Required] - or null if set globally
	 * @param consumerKey [Required] - or null if set globally
	 * @param consumerSecret [Required] - or null if set globally
	 * @param virtualCardMessaging [Required] - or null if set globally
	 * @param hardwareId or null to use the stored hardware ID, falling back to the Android ID
	 */
	VirtualCard(Context context, String cardId, String hash, String tokenSecret, String accessToken, String consumerKey, String consumerSecret, VirtualCardMessaging virtualCardMessaging, String hardwareId) {
		
		// A messaging hook is mandatory, either passed in or set through
		// setDefaultVirtualCardMessaging() beforehand.
		if (virtualCardMessaging == null && VirtualCard.defaultVirtualCardMessaging == null) {
			throw new RuntimeException("VIRTUAL_CARD_MESSAGING_REQUIRED");
		}
		
		if (context == null) {
			throw new RuntimeException("CONTEXT_REQUIRED");
		}
		
		this.cardId = cardId;
		this.hash = hash;
		
		dynamicCredentials = new DynamicCredentials();
		// Hardware ID fallback chain: the argument, then the stored default, then
		// Settings.Secure.ANDROID_ID.
		dynamicCredentials.setHardwareId(hardwareId);
		if (dynamicCredentials.getHardwareId() == null) {
			dynamicCredentials.setHardwareId(DefaultCredentials.getHardwareId(context));
		}
		if (dynamicCredentials.getHardwareId() == null) {
			dynamicCredentials.setHardwareId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		}

		dynamicCredentials.setVirtualCardMessaging(virtualCardMessaging);
		if (dynamicCredentials.getVirtualCardMessaging() == null) {
			dynamicCredentials.setVirtualCardMessaging(defaultVirtualCardMessaging);
		}
		
		// The application context is kept rather than the caller's context, so the card does not
		// hold on to, for example, an Activity.
		this.context = context.getApplicationContext();
		SharedPreferences prefs = this.context.getSharedPreferences(PREFS_PREFIX+cardId, Context.MODE_PRIVATE);
		// Strict branch: this applies when no stored card details exist and at least one stored
		// default credential is missing. Each of the four credentials must then come from an
		// argument or a stored default, or the constructor throws AUTH_CREDENTIAL_REQUIRED.
		if (!Utils.fileExists(cardId+"_cardDetails", prefs.getInt("encrypt",0), this.context) && (
				DefaultCredentials.getAccessToken(context) == null ||
				DefaultCredentials.getTokenSecret(context) == null ||
				DefaultCredentials.getConsumerKey(context) == null ||
				DefaultCredentials.getConsumerSecret(context) == null))
		{
			if (consumerKey == null && DefaultCredentials.getConsumerKey(this.context) == null) {
				throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED");
			}
			if (consumerSecret == null && DefaultCredentials.getConsumerSecret(this.context) == null) {
				throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED");
			}
			if (accessToken == null && DefaultCredentials.getAccessToken(this.context) == null) {
				throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED");
			}
			if (tokenSecret == null && DefaultCredentials.getTokenSecret(this.context) == null) {
				throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED");
			}
		} else {
			// Stored details exist, or all defaults are present. If the low four bits of "encrypt"
			// equal ENCRYPT_WITH_TOKEN_SECRET and no token secret is available from the argument
			// or the defaults, this throws. A missing default secret already makes the inner "any
			// default missing" test true.
			if ((prefs.getInt("encrypt",0) & 0xF) == Utils.ENCRYPT_WITH_TOKEN_SECRET  &&
				(tokenSecret == null && DefaultCredentials.getTokenSecret(context) == null && (
				DefaultCredentials.getAccessToken(context) == null ||
				DefaultCredentials.getTokenSecret(context) == null ||
				DefaultCredentials.getConsumerKey(context) == null ||
				DefaultCredentials.getConsumerSecret(context) == null))) {
				throw new RuntimeException("AUTH_CREDENTIAL_REQUIRED");
			}
		}
		// Each credential resolves to its argument when non-null, otherwise to the stored default,
		// which may still be null.
		dynamicCredentials.setAccessToken(accessToken);
		if (dynamicCredentials.getAccessToken() == null) {
			dynamicCredentials.setAccessToken(DefaultCredentials.getAccessToken(this.context));
		}
		dynamicCredentials.setTokenSecret(tokenSecret);
		if (dynamicCredentials.getTokenSecret() == null) {
			dynamicCredentials.setTokenSecret(DefaultCredentials.getTokenSecret(this.context));
		}
		dynamicCredentials.setConsumerKey(consumerKey);
		if (dynamicCredentials.getConsumerKey() == null) {
			dynamicCredentials.setConsumerKey(DefaultCredentials.getConsumerKey(this.context));
		}
		dynamicCredentials.setConsumerSecret(consumerSecret);
		if (dynamicCredentials.getConsumerSecret() == null) {
			dynamicCredentials.setConsumerSecret(DefaultCredentials.getConsumerSecret(this.context));
		}
		// The Setter inner class reaches this card's credentials through virtualCard.
		this.virtualCard = this;
	}
	
	private String hash;
	private String cardId;
	private Context context;
	private DynamicCredentials dynamicCredentials;

	/**
	 * Each call builds a fresh CardConnection and replaces any earlier one. If the constructor
	 * throws IOException, the assignment never happens and the previous connection stays in place.
	 */
	public synchronized void load() throws IOException {
		cardConnection = new CardConnection(context, this, cardId, hash, dynamicCredentials);
	}
	public String getVirtualCardId() {
		return cardId;
	}
	/**
	 * This and the forwarding accessors below throw RuntimeException CARD_HAS_NOT_BEEN_LOADED
	 * while cardConnection is null.
	 */
	public String getVirtualCardExpDate() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardExpDate();
	}
	public String getVirtualCardNumber() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardNumber();
	}
	public String getVirtualCardType() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardBrand();
	}
	public String getVirtualCardAccessToken() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardAccessToken();
	}
	public String getVirtualCardAccessSecret() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardAccessSecret();
	}
	public String getVirtualCardBrandId() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardBrandId();
	}
	public String getVirtualCardAccessUrl() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardAccessUrl();
	}
	public String getVirtualCardLogo() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardLogo();
	}
	public String getVirtualCardDescription() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardDescription();
	}

	public String getVirtualCardSpecVersion() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getCardSpecVersion();
	}
	
	public boolean getBusyFlag() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getBusyFlag();
	}
	
	public boolean getDoRemoteTransactionFlag() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getDoRemoteTransactionFlag();
	}
	
	public void activate() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		cardConnection.activate();
	}
	
	public void deactivate() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		cardConnection.deactivate();
	}
	
	/**
	 * The approval is forwarded with null ApprovalData.
	 */
	public void messageApproval(boolean accept) {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		cardConnection.messageApproval(accept, null);
	}
	
	public void messageApproval(boolean accept, ApprovalData data) {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		cardConnection.messageApproval(accept, data);
	}
	/**
	 * ApduService is detached only when its current card is this exact instance, since VirtualCard
	 * does not override equals, so the comparison is by identity.
	 */
	void clearCardConnection() {
		this.cardConnection = null;
		if (equals(ApduService.getVirtualCard())) {
			ApduService.setVirtualCard(null);
		}
	}
	void messageDelivery(String message) {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		cardConnection.messageDelivery(message);
	}
	
	void wakeupAlarmTriggered() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		cardConnection.wakeupAlarmTriggered();
	}
	
	/**
	 * The two transact variants differ only in the mode passed: Agent.NFC_TRANSACTION here,
	 * Agent.SOFT_TRANSACTION for the public soft-PCD entry point.
	 */
	Transaction transactWithNfcPcd(Pcd pcd) throws IOException {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.transact(pcd, Agent.NFC_TRANSACTION);
	}
	public Transaction transactWithSoftPcd(Pcd pcd) throws IOException {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.transact(pcd, Agent.SOFT_TRANSACTION);
	}

	boolean getLastTransactionFinished() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getLastTransactionFinished();
	}
	
	boolean getTransactingFlag() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getTransactingFlag();
	}

	public Context getContext() {
		return context;
	}
	public VirtualCardMessaging getVirtualCardMessaging() {
		return dynamicCredentials.getVirtualCardMessaging();
	}

	/**
	 * This never throws: before load() it returns the hash given at build time (possibly null),
	 * and afterwards it returns the connection's agent hash.
	 */
	public String getVirtualCardAgentHash() {
		return (cardConnection == null) ? hash : cardConnection.getCardAgentHash();
	}

	public short getLastTransactionStatus() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getLastTransactionStatus();
	}

	private VirtualCard virtualCard = this;
	/**
	 * This returns an empty string rather than null when the connection has no AID registration.
	 */
	public String getCategory() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		if (cardConnection.getAidRegistration() == null) {
			return "";
		}
		return cardConnection.getAidRegistration().getCategory();
	}
	
	/**
	 * This returns a new empty list when there is no AID registration.
	 */
	public ArrayList<String> getAids() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		if (cardConnection.getAidRegistration() == null) {
			return new ArrayList<String>(0);
		}
		return cardConnection.getAidRegistration().getAidListCopy();
	}
	
	public boolean getAllowNfcTransactions() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getAllowNfcTransactions();
	}
	
	public boolean getAllowSocketTransactions() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getAllowSocketTransactions();
	}

	public boolean getAllowSoftTransactions() {
		if (cardConnection == null) {
			throw new RuntimeException("CARD_HAS_NOT_BEEN_LOADED");
		}
		return cardConnection.getAllowSoftTransactions();
	}
	
	/**
	 * This does nothing unless all four stored default credentials exist. It then applies them
	 * together with the stored hardware ID, and the Setter skips a null hardware ID, so the
	 * current one is kept in that case.
	 */
	void setCredentialsFromStorage() {
		if (DefaultCredentials.getAccessToken(context) == null ||
		DefaultCredentials.getTokenSecret(context) == null ||
		DefaultCredentials.getConsumerKey(context) == null ||
		DefaultCredentials.getConsumerSecret(context) == null) {
			return;
		}
		getCredentialSetter()
			.mobileAppConsumerKey(DefaultCredentials.getConsumerKey(context))
			.mobileAppConsumerSecret(DefaultCredentials.getConsumerSecret(context))
			.walletAccessToken(DefaultCredentials.getAccessToken(context))
			.walletTokenSecret(DefaultCredentials.getTokenSecret(context))
			.deviceHardwareId(DefaultCredentials.getHardwareId(context))
			.set();
	}
	
	public static interface ISet {
		ISet deviceHardwareId(String hardwareId);
		ISet virtualCardMessaging(VirtualCardMessaging vcm);
		ISet walletAccessToken(String accessToken);
		ISet walletTokenSecret(String tokenSecret);
		ISet mobileAppConsumerKey(String consumerKey);
		ISet mobileAppConsumerSecret(String consumerSecret);
		void set();
	}
	/**
	 * Collects values with nothing applied until set(). It then overwrites only the fields given
	 * non-null values, so passing null can never clear an existing credential.
	 */
	private class Setter implements ISet {
		private String hardwareId = null;
		private VirtualCardMessaging virtualCardMessaging = null;
		private String accessToken = null;
		private String tokenSecret = null;
		private String consumerKey = null;
		private String consumerSecret = null;

		@Override
		public ISet deviceHardwareId(String hardwareId) {
			this.hardwareId = hardwareId;
			return this;
		}

		@Override
		public ISet virtualCardMessaging(VirtualCardMessaging vcm) {
			this.virtualCardMessaging = vcm;
			return this;
		}

		@Override
		public ISet walletAccessToken(String accessToken) {
			this.accessToken = accessToken;
			return this;
		}

		@Override
		public ISet walletTokenSecret(String tokenSecret) {
			this.tokenSecret = tokenSecret;
			return this;
		}

		@Override
		public ISet mobileAppConsumerKey(String consumerKey) {
			this.consumerKey = consumerKey;
			return this;
		}

		@Override
		public ISet mobileAppConsumerSecret(String consumerSecret) {
			this.consumerSecret = consumerSecret;
			return this;
		}

		@Override
		public void set() {
			if (hardwareId != null) {
				virtualCard.dynamicCredentials.setHardwareId(hardwareId);
			}
			if (virtualCardMessaging != null) {
				virtualCard.dynamicCredentials.setVirtualCardMessaging(virtualCardMessaging);
			}
			if (accessToken != null) {
				virtualCard.dynamicCredentials.setAccessToken(accessToken);
			}
			if (tokenSecret != null) {
				virtualCard.dynamicCredentials.setTokenSecret(tokenSecret);
			}
			if (consumerKey != null) {
				virtualCard.dynamicCredentials.setConsumerKey(consumerKey);
			}
			if (consumerSecret != null) {
				virtualCard.dynamicCredentials.setConsumerSecret(consumerSecret);
			}
		}
	}
	/**
	 * Each call returns an independent Setter, so values collected in one setter do not leak into
	 * another.
	 */
	public ISet getCredentialSetter() {
		return new Setter();
	}
}
