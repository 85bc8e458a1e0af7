/*
 * Loads a card agent and drives it through reflection. The agent is either the built-in CardAgent
 * class, when agent behaviour JSON is given, or dex code read from encrypted local storage or
 * downloaded from the server and checked against an MD5 hash. The constructor picks the agent
 * class, restores any serialized agent state kept in PersistentData under the class's canonical
 * name, and queues a create task. Each later lifecycle event, such as activation, APDU processing,
 * messages or alarms, is also queued as an AgentCmdTask on a small thread pool, which calls the
 * matching public agent method and reports progress through cardConnection messages. Agent state
 * is saved as Base64 of the Java-serialized object in PersistentData, or with saveStateLocal to
 * encrypted local files that the constructor and getPersistentData read back. The remaining
 * methods exchange persistent data and APDU batches with the server over HTTP, turning the
 * one-character status reply into IOException messages.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javacard.framework.APDU;
import javacard.framework.ISOException;

import javacardx.apdu.ExtendedLength;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardAgentConnector {
	private static final String TAG = "CardAgentConnector";
	/**
	 * Endpoint names; each is appended directly to the vc_apiBaseUrl string resource to form a
	 * request URL.
	 */
	private static final String getCardAgentHttpHost = "GetSpec";
	private static final String getPersistentDataHttpHost = "GetPersistentData";
	private static final String setPersistentDataHttpHost = "SetPersistentData";
	private static final String cardCommHttpHost = "CardComm";
	/**
	 * The agent class in use. Null means no usable agent: the constructor then fails, and each run
	 * method reports an error instead of calling the agent. Several failure paths reset it to null
	 * on purpose.
	 */
	private Class<?> clazz = null;
	/**
	 * The live agent object that reflective calls are made on. It is assigned only by restoreState
	 * (deserialization) or setInstance, and init clears it on failure.
	 */
	private Object instance = null;
	private RemoteCardConnection remoteCardConnection = null;
	private CardConnection cardConnection = null;
	private VirtualCard cardObject = null;
	private String cardId = null;
	/**
	 * A single APDU object that is reused for every process call; setData refills it before each
	 * dispatch to the agent.
	 */
	private APDU apduObject = null;
	/**
	 * This flag is only stored and reported here; setting or clearing it also sends a busy or
	 * not-busy message.
	 */
	private boolean busy = false;
	private Context context = null;
	private PersistentData persistentData = null;
	/**
	 * Raw dex or jar bytes of a downloaded or locally stored agent. It stays null on the
	 * agentBehavior path, where the built-in class is used.
	 */
	private byte[] agent = null;
	private DynamicCredentials credentials;

	private final ThreadPoolExecutor threadPoolExecutor;

	private static final String TEMP_DEX_FOLDER_NAME = "temp-dexes";

	private static final String BAD_FILE_HANDLE_MESSAGE = "BAD_FILE_HANDLE";
	private static final String BAD_HASH_MESSAGE = "BAD_HASH";
	private static final String CLASS_NOT_FOUND_MESSAGE = "CLASS_NOT_FOUND";
	private static final String DATA_LENGTH_ERROR_MESSAGE = "DATA_LENGTH_ERROR";
	private static final String DATA_ERROR_MESSAGE = "DATA_ERROR";
	private static final String INIT_ERROR_MESSAGE = "INIT_ERROR";
	private static final String NO_AGENT_DATA_MESSAGE = "NO_AGENT_DATA";
	private static final String NO_AGENT_MESSAGE = "NO_AGENT";
	private static final String SAVE_STATE_LOCAL_ERROR_MESSAGE = "SAVE_STATE_LOCAL_ERROR";

	/**
	 * The pool uses an unbounded LinkedBlockingQueue, and ThreadPoolExecutor only grows past its
	 * core size when the queue refuses a task. So at most INITIAL_POOL_SIZE (3) tasks run at once
	 * and MAX_POOL_SIZE is never reached. Queued tasks start in order, but up to three can
	 * overlap.
	 */
	private static final int INITIAL_POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 5;
	private static final long KEEP_ALIVE_TIME = 60L;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	/**
	 * Deserializes with a caller-chosen class loader, so the agent's classes are looked up in the
	 * loader that defined them, for example the DexClassLoader built in processAgent.
	 */
	private static class CustomObjectInputStream extends ObjectInputStream {
		private ClassLoader classLoader;

		private CustomObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
			super(in);
			this.classLoader = classLoader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
			// initialize is false, so static initializers of the resolved class do not run during
			// lookup.
			return Class.forName(desc.getName(), false, classLoader);
		}
	}

	// retrieves the GCM registration token of the device
	private String loadGcmClientId(Context context) throws IOException {
		// An IOException from getToken is not caught in loadRemoteAgent, so it leaves the
		// constructor as it was thrown rather than as BAD_CONNECTION.
		String token = InstanceID.getInstance(context).getToken(context.getString(R
				.string.vc_gcm_defaultSenderId), "GCM", null);
		Log.d(TAG, "loadGcmClientId - token loaded");
		return token;

	}

	/**
	 * There are two set-up paths. With agentBehavior the built-in CardAgent class is used and hash
	 * is ignored; otherwise agent bytes come from local storage or the server and go through
	 * processAgent. Either way the card object is registered in the connection map only when no
	 * exception was thrown, and card creation runs later on the pool.
	 */
	CardAgentConnector(CardConnection cardConnection, VirtualCard cardObject, String cardId, JSONObject agentBehavior, Context context, String hash, DynamicCredentials credentials) throws IOException {
		this.cardId = cardId;
		this.cardConnection = cardConnection;
		this.cardObject = cardObject;
		this.context = context;
		this.credentials = credentials;
		// The pool must exist before create is called further down, since create only submits a
		// task to it.
		threadPoolExecutor = new ThreadPoolExecutor(INITIAL_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
		// idle workers end, so a discarded connector leaves no threads behind
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		if (agentBehavior != null) {
			clazz = CardAgent.class;
			remoteCardConnection = new RemoteCardConnection(this);
			apduObject = new APDU();
			try {
				// PersistentData must exist before restoreState, which reads the saved agent state
				// from it.
				persistentData = new PersistentData(this);
			} catch (IOException e) {
				clazz = null;
				throw new IOException(INIT_ERROR_MESSAGE);
			}
			try {
				// If state was saved earlier, this deserializes and inits the agent right away, so
				// runCreate later skips install and only calls create.
				restoreState(clazz.getClassLoader(), agentBehavior);
			} catch (ClassNotFoundException e) {
				throw new IOException(INIT_ERROR_MESSAGE);
			}
			// The create task runs on the pool, so the constructor returns before the agent's
			// create method has run.
			create(agentBehavior);
		} else {
			try {
				// Only CRYPTO_ERROR clears the card and aborts here. Other failures, such as
				// NO_AGENT when no local file exists, are swallowed so that agent stays null and
				// the download below is used.
				agent = getLocalAgent();
			} catch (IOException e) {
				if (e.getMessage().equals("CRYPTO_ERROR")) {
					Utils.clear(cardId, context);
					throw new IOException("CRYPTO_ERROR");
				}
			}
			if (agent == null) {
				loadRemoteAgent(cardObject, cardId, context, credentials);
			}
			// For a locally read agent hash is checked as well, so a stored agent that no longer
			// matches hash is rejected with BAD_HASH.
			processAgent(cardConnection, hash);
			// processAgent leaves clazz null when no loaded class implements Agent, or when
			// restoring its state failed.
			if (clazz == null) {
				Utils.clear(cardId, context);
				throw new IOException(INIT_ERROR_MESSAGE);
			}
		}
		CardConnection.getCardConnectionMap().put(cardId, cardObject);
	}

	private void loadRemoteAgent(VirtualCard cardObject, String cardId, Context context, DynamicCredentials credentials) throws IOException {
		String url;
		try {
			// Credentials are reloaded from storage when either token part is missing. If they are
			// still missing afterwards, the TOKEN parameter and signing below are skipped.
			if (credentials.getAccessToken() == null || credentials.getTokenSecret() == null) {
				cardObject.setCredentialsFromStorage();
			}
			// Query parameters are URL-encoded as ISO-8859-1, so a character outside that charset
			// cannot be sent as is.
			url = context.getString(R.string.vc_apiBaseUrl) + CardAgentConnector.getCardAgentHttpHost + "?" + "DEVICE" + "=" + URLEncoder.encode(credentials.getHardwareId(), "ISO-8859-1");
			url = url + "&REG_ID" + "=" + URLEncoder.encode(loadGcmClientId(context), "ISO-8859-1");
			if (cardId != null) {
				url = url + "&CARD" + "=" + URLEncoder.encode(cardId, "ISO-8859-1");
			}
			if (credentials.getAccessToken() != null) {
				url = url + "&TOKEN" + "=" + URLEncoder.encode(credentials.getAccessToken(), "ISO-8859-1");
			}
			// The URL is OAuth-signed only when all four credential parts are present; otherwise
			// the request goes out unsigned.
			if (credentials.getAccessToken() != null && credentials.getTokenSecret() != null && credentials.getConsumerKey() != null && credentials.getConsumerSecret() != null) {
				OAuthConsumer consumer = new CommonsHttpOAuthConsumer(credentials.getConsumerKey(), credentials.getConsumerSecret());
				consumer.setTokenWithSecret(credentials.getAccessToken(), credentials.getTokenSecret());
				url = consumer.sign(url);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IOException("BAD_PARAM");
		} catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
			throw new IOException("BAD_CONSUMER");
		}
		// The status starts at 200, so a failure before getResponseCode returns, such as an
		// unreachable host, is reported as BAD_CONNECTION. Only a real non-200 status gives
		// BAD_DEVICE.
		int respStatus = 200;

		try {
			URL serverUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
			respStatus = conn.getResponseCode();
			InputStream is = conn.getInputStream();
			try {
				byte[] data = new byte[0];
				byte[] buffer = new byte[4096];
				int len;
				// Each read grows data to the total size: the old bytes are copied to the front
				// and the new chunk to the end. For example, reads of 4096 and then 100 bytes give
				// a 4196-byte array with the second chunk at offset 4096.
				while ((len = is.read(buffer)) != -1) {
					byte[] data2 = new byte[data.length + len];
					System.arraycopy(data, 0, data2, 0, data.length);
					data = data2;
					System.arraycopy(buffer, 0, data, data2.length - len, len);
				}
				agent = data;
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (IOException e) {
			if (respStatus != 200) {
				throw new IOException("BAD_DEVICE");
			} else {
				throw new IOException("BAD_CONNECTION");
			}
		}
	}

	private void processAgent(CardConnection cardConnection, String hash) throws IOException {
		// With no hash given, the bytes are loaded without any check.
		if (hash != null) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(BAD_HASH_MESSAGE);
			}
			byte[] dig = digest.digest(agent);
			// Signum 1 makes the digest a positive number, and toString(16) drops leading zero
			// digits and uses lower case. The loop pads back to 32 characters; for a digest
			// starting 0x0a the string starts "a" and gets one leading "0". So hash must be 32
			// lower-case hex digits to match.
			BigInteger bigInt = new BigInteger(1, dig);
			String dig_st = bigInt.toString(16);
			while (dig_st.length() < 32) {
				dig_st = "0" + dig_st;
			}
			if (!dig_st.equals(hash)) {
				Utils.clear(cardId, context);
				throw new IOException(BAD_HASH_MESSAGE);
			}
		}
		// Each card gets its own folder, temp-dexes_<cardId>, under the code cache directory. It
		// holds the jar, the odex file and the DexClassLoader's optimized output, and it is
		// deleted once loading is done.
		File tempDexDirectory = getTempDexDirectory(context);
		File tmpJarFile;
		File tmpOdexFile;
		try {
			tmpJarFile = File.createTempFile("tmp", ".jar", tempDexDirectory);
			tmpJarFile.deleteOnExit();
			tmpOdexFile = File.createTempFile("tmp", ".odex", tempDexDirectory);
			tmpOdexFile.deleteOnExit();
		} catch (IOException e) {
			throw new IOException(BAD_FILE_HANDLE_MESSAGE, e);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tmpJarFile);
			fos.write(agent, 0, agent.length);
			fos.close();
		} catch (IOException e1) {
			deleteDirectory(tempDexDirectory);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		DexFile dexFile;
		try {
			// DexFile is opened only to list the class names in the jar; the classes themselves
			// are loaded through the DexClassLoader below.
			dexFile = DexFile.loadDex(tmpJarFile.getAbsolutePath(), tmpOdexFile.getAbsolutePath(), 0);
		} catch (IOException e) {
			deleteDirectory(tempDexDirectory);
			Utils.clear(cardId, context);
			throw new IOException(CLASS_NOT_FOUND_MESSAGE);
		}
		// The parent is the app's class loader, so agent classes can link against Agent, APDU and
		// the other SDK types loaded by the app.
		ClassLoader detachedClassLoader = new DexClassLoader(tmpJarFile.getAbsolutePath(), tempDexDirectory.getAbsolutePath(), null, context.getClassLoader());
		Enumeration<String> classNames = dexFile.entries();
		// Classes are tried in dex order, and the first one that implements Agent is used. Each
		// class that does not implement Agent, or fails to load or restore, resets clazz to null,
		// so if no Agent is found clazz ends as null.
		while (classNames.hasMoreElements()) {
			try {
				clazz = detachedClassLoader.loadClass(classNames.nextElement());
				if (Agent.class.isAssignableFrom(clazz)) {
					remoteCardConnection = new RemoteCardConnection(this);
					apduObject = new APDU();
					try {
						persistentData = new PersistentData(this);
					} catch (IOException e) {
						clazz = null;
						deleteDirectory(tempDexDirectory);
						Utils.clear(cardId, context);
						throw new IOException(INIT_ERROR_MESSAGE);
					}
					// State is deserialized through the dex loader so the agent's own classes can
					// be resolved.
					restoreState(detachedClassLoader, null);
					create(null);
					break;
				} else {
					clazz = null;
				}
			} catch (InvalidClassException e) {
				Log.e(TAG, e.getMessage());
				final String agentCanonicalName = clazz.getCanonicalName();
				new Thread(new Runnable() {

					@Override
					public void run() {
						Editor editor = persistentData.edit();
						editor.remove(agentCanonicalName);
						editor.apply();
					}
				}).start();
				clazz = null;
				break;
			} catch (IOException | ClassNotFoundException | NoClassDefFoundError e) {
				Log.e(TAG, e.getMessage());
				clazz = null;
			}
		}
		try {
			dexFile.close();
		} catch (IOException e) {
			// the agent's classes are loaded already
		}
		// Removing the folder after loading also deletes the temporary jar and odex files, so they
		// are not left behind until process exit.
		deleteDirectory(tempDexDirectory);
	}

	// reads the agent back from the state saved under its class's name, if there is one, and inits it
	private void restoreState(ClassLoader classLoader, JSONObject agentBehavior) throws IOException, ClassNotFoundException {
		// Nothing happens when no state is saved under the class's canonical name. instance then
		// stays null, and runCreate takes the install path.
		if (persistentData.getString(clazz.getCanonicalName(), null) != null) {
			byte[] currentStateBytes = Base64.decode(persistentData.getString(clazz.getCanonicalName(), null), Base64.DEFAULT);
			ByteArrayInputStream agentByteStream = new ByteArrayInputStream(currentStateBytes);
			ObjectInputStream agentObjectStream = new CustomObjectInputStream(agentByteStream, classLoader);
			instance = agentObjectStream.readObject();
			agentObjectStream.close();
			// init is called with whatever agentBehavior the caller passed; from processAgent that
			// is null.
			init(agentBehavior);
		}
	}

	/**
	 * When the card details file exists locally, the result is built from local files without
	 * contacting the server, in the shape {canonicalName: {type: "java.lang.String", value: Base64
	 * of the saved agent data}}. Otherwise the data is fetched with a GET request. It returns null
	 * when the server reply has no "data" field.
	 */
	JSONObject getPersistentData() throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
		// The "encrypt" flag saved by saveStateLocal (0 when never saved) tells Utils how the file
		// is stored, so it must be read before the file lookup.
		if (clazz != null && Utils.fileExists(cardId + "_cardDetails", prefs.getInt("encrypt", 0), context)) {
			try {
				JSONObject jsonObj = new JSONObject();
				JSONObject subJsonObject = new JSONObject();
				subJsonObject.put("type", String.class.getCanonicalName());
				subJsonObject.put("value", Base64.encodeToString(getLocalAgentData(), Base64.DEFAULT));
				jsonObj.put(clazz.getCanonicalName(), subJsonObject);
				return jsonObj;
			} catch (JSONException e) {
				// Any local read failure wipes the card's local data before rethrowing.
				Utils.clear(cardId, context);
				throw new IOException(DATA_ERROR_MESSAGE);
			} catch (IOException e) {
				Utils.clear(cardId, context);
				throw new IOException(e);
			}
		}
		String response;
		try {
			if (credentials.getAccessToken() == null || credentials.getTokenSecret() == null) {
				cardObject.setCredentialsFromStorage();
			}
			String url = context.getString(R.string.vc_apiBaseUrl) + getPersistentDataHttpHost;
			SimpleArrayMap<String, String> headerParams = new SimpleArrayMap<>();
			headerParams.put("DEVICE", credentials.getHardwareId());
			if (cardId != null) {
				headerParams.put("CARD", cardId);
			}
			if (credentials.getAccessToken() != null) {
				headerParams.put("TOKEN", credentials.getAccessToken());
			}
			response = Utils.executeHttpRequest(url, headerParams, "GET", credentials);

			// An empty reply is thrown here and then caught by the IOException handler below, so
			// it surfaces as BAD_CONNECTION.
			if (TextUtils.isEmpty(response)) {
				throw new IOException();
			}
		} catch (UnsupportedEncodingException e) {
			throw new IOException("BAD_PARAM");
		} catch (IOException e) {
			throw new IOException("BAD_CONNECTION");
		} catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
			throw new IOException("BAD_CONSUMER");
		}
		JSONObject jsonResp;
		String responseCode;
		try {
			jsonResp = new JSONObject(response);
			responseCode = jsonResp.getString("status");
		} catch (JSONException e1) {
			throw new IOException();
		}

		// The status must be exactly one character. Its char code, cast to a byte, is compared
		// with the Constants codes, and any code other than the three known errors and SUCCESS
		// gives an IOException with no message.
		if (responseCode == null || responseCode.length() != 1) {
			throw new IOException();
		}
		byte responseCodeNum = (byte) responseCode.toCharArray()[0];
		if (responseCodeNum == Constants.BAD_CREDENTIAL) {  // Bad credentials
			throw new IOException("BAD_CREDENTIAL");
		}
		if (responseCodeNum == Constants.BAD_DEVICE) { // Invalid registration
			throw new IOException("BAD_DEVICE");
		}
		if (responseCodeNum == Constants.NO_CARD) { // No such card
			throw new IOException("NO_CARD");
		}
		if (responseCodeNum != Constants.SUCCESS) { // not OK
			throw new IOException();
		}
		try {
			return (JSONObject) jsonResp.get("data");
		} catch (JSONException e2) {
			return null;
		}
	}

	// saves jsonObject as JSON string, max 64000 characters
	void setPersistentData(JSONObject jsonObject) throws IOException {
		// The limit is on the serialized JSON text: 64000 characters pass and 64001 are rejected,
		// before any request is made.
		if (jsonObject.toString().length() > 64000) {
			throw new IOException(DATA_LENGTH_ERROR_MESSAGE);
		}
		String response;
		try {
			if (credentials.getAccessToken() == null || credentials.getTokenSecret() == null) {
				cardObject.setCredentialsFromStorage();
			}
			String url = context.getString(R.string.vc_apiBaseUrl) + setPersistentDataHttpHost;
			SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();

			if (credentials.getAccessToken() != null) {
				postParams.put("TOKEN", credentials.getAccessToken());
			}
			if (cardId != null) {
				postParams.put("CARD", cardId);
			}
			postParams.put("DEVICE", credentials.getHardwareId());
			postParams.put("DATA", jsonObject.toString());

			// Here the IOException handler also catches UnsupportedEncodingException, so a bad
			// encoding is reported as BAD_CONNECTION. Unlike getPersistentData, each failure below
			// is both sent as a message to cardConnection and thrown.
			response = Utils.executeHttpRequest(url, postParams, "POST", credentials);
		} catch (IOException e) {
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "no connection is available", VirtualCardMessaging.BAD_CONNECTION, null);
			cardConnection.message(m);
			throw new IOException("BAD_CONNECTION");
		} catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "consumer data not valid", VirtualCardMessaging.BAD_CONSUMER, null);
			cardConnection.message(m);
			throw new IOException("BAD_CONSUMER");
		}
		// An empty reply is reported to listeners as a remote server error but thrown as
		// BAD_CREDENTIAL.
		if (TextUtils.isEmpty(response)) {
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "remote server error", VirtualCardMessaging.REMOTE_SERVER_ERR, null);
			cardConnection.message(m);
			throw new IOException("BAD_CREDENTIAL");
		}
		String responseCode;
		try {
			responseCode = new JSONObject(response).getString("status");
		} catch (JSONException e1) {
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "unknown error", VirtualCardMessaging.UNKNOWN_ERR, null);
			cardConnection.message(m);
			throw new IOException();
		}

		if (responseCode == null || responseCode.length() != 1) {
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "unknown error", VirtualCardMessaging.UNKNOWN_ERR, null);
			cardConnection.message(m);
			throw new IOException();
		}
		byte responseCodeNum = (byte) responseCode.toCharArray()[0];
		if (responseCodeNum == Constants.BAD_CREDENTIAL) { // Bad credentials
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "credential data is incorrect", VirtualCardMessaging.BAD_ACCESS_TOKEN, null);
			cardConnection.message(m);
			throw new IOException("BAD_CREDENTIAL");
		}
		if (responseCodeNum == Constants.BAD_DEVICE) { // Invalid registration
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "device does not match in database", VirtualCardMessaging.BAD_DEVICE, null);
			cardConnection.message(m);
			throw new IOException("BAD_DEVICE");
		}
		if (responseCodeNum == Constants.NO_CARD) { // No such card
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "no card match in database", VirtualCardMessaging.NO_CARD, null);
			cardConnection.message(m);
			throw new IOException("NO_CARD");
		}
		if (responseCodeNum == Constants.SUCCESS) { // success
			return;
		}
		// other error
		final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "unknown error", VirtualCardMessaging.UNKNOWN_ERR, null);
		cardConnection.message(m);
		throw new IOException();
	}

	CardConnection.RemoteConnectionData auth() throws IOException {
		return cardConnection.auth(false);
	}

	/**
	 * remoteCardConnection is created only together with a usable agent class, so this and the
	 * other delegating methods need a constructor that completed.
	 */
	void connect() throws IOException {
		remoteCardConnection.connect();
	}

	void disconnect() throws IOException {
		remoteCardConnection.disconnect();
	}

	/**
	 * These getters cast instance to Agent directly, so they need a non-null instance and are not
	 * routed through the pool.
	 */
	AidRegistration getAidRegistration() {
		return ((Agent) instance).getAidRegistration();
	}

	boolean getAllowNfcTransactions() {
		return ((Agent) instance).getAllowNfcTransactions();
	}

	boolean getAllowSocketTransactions() {
		return ((Agent) instance).getAllowSocketTransactions();
	}

	boolean getAllowSoftTransactions() {
		return ((Agent) instance).getAllowSoftTransactions();
	}

	boolean getBusyFlag() {
		return busy;
	}

	void setBusyFlag() {
		busy = true;
		final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "card is busy", VirtualCardMessaging.CARD_IS_BUSY, null);
		cardConnection.message(m);
	}

	void clearBusyFlag() {
		busy = false;
		final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "card is not busy", VirtualCardMessaging.CARD_IS_NOT_BUSY, null);
		cardConnection.message(m);
	}

	void transceive(TransceiveData data) throws IOException {
		remoteCardConnection.transceive(data);
	}

	/**
	 * Commands are sent as a JSON array of hex strings in their original order. Null commands, and
	 * commands whose hex conversion throws, are skipped silently, so the server may receive fewer
	 * entries than were given.
	 */
	void postTransceive(TransceiveData transceiveData) throws IOException {
		String response;
		try {
			if (credentials.getAccessToken() == null || credentials.getTokenSecret() == null) {
				cardObject.setCredentialsFromStorage();
			}
			String url = context.getString(R.string.vc_apiBaseUrl) + cardCommHttpHost;
			SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();

			if (credentials.getAccessToken() != null) {
				postParams.put("TOKEN", credentials.getAccessToken());
			}
			if (cardId != null) {
				postParams.put("CARD", cardId);
			}
			postParams.put("DEVICE", credentials.getHardwareId());
			byte[][] commands = transceiveData.getData();
			JSONArray array = new JSONArray();
			if (commands != null) {
				for (int i = 0; i < commands.length; i++) {
					if (commands[i] != null) {
						try {
							array.put(Utils.byteArrayToHex(commands[i]));
						} catch (Exception e) {
						}
					}
				}
			}
			postParams.put("DATA", array.toString());
			response = Utils.executeHttpRequest(url, postParams, "POST", credentials);
		} catch (UnsupportedEncodingException e) {
			throw new IOException("BAD_PARAM");
		} catch (IOException e) {
			throw new IOException("BAD_CONNECTION");
		} catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
			throw new IOException("BAD_CONSUMER");
		}
		if (TextUtils.isEmpty(response)) {
			final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, "remote server error", VirtualCardMessaging.REMOTE_SERVER_ERR, null);
			cardConnection.message(m);
			throw new IOException("BAD_CREDENTIAL");
		}
		JSONObject jsonResp;
		String responseCode;
		try {
			jsonResp = new JSONObject(response);
			responseCode = jsonResp.getString("status");
		} catch (JSONException e1) {
			throw new IOException();
		}

		if (responseCode == null || responseCode.length() != 1) {
			throw new IOException();
		}
		byte responseCodeNum = (byte) responseCode.toCharArray()[0];
		if (responseCodeNum == Constants.BAD_CREDENTIAL) {  // Bad credentials
			throw new IOException("BAD_CREDENTIAL");
		}
		if (responseCodeNum == Constants.BAD_DEVICE) { // Invalid registration
			throw new IOException("BAD_DEVICE");
		}
		if (responseCodeNum == Constants.NO_CARD) { // No such card
			throw new IOException("NO_CARD");
		}
		if (responseCodeNum != Constants.SUCCESS) { // not OK
			throw new IOException();
		}
		try {
			// Each response string is hex-decoded and passed to setResponse in the server's order.
			// A reply without a "data" array is reported as NO_CARD.
			JSONArray respArray = (JSONArray) jsonResp.get("data");
			if (respArray != null) {
				for (int i = 0; i < respArray.length(); i++) {
					String respApdu = respArray.getString(i);
					if (respApdu != null) {
						transceiveData.setResponse(Utils.hexToByteArray(respApdu));
					}
				}
			}
		} catch (JSONException e) {
			throw new IOException("NO_CARD");
		}

	}

	/**
	 * The getLocalAgent call only checks that the stored agent file exists: it throws NO_AGENT
	 * otherwise, and its result is discarded. This is why saveStateLocal writes the agent file
	 * before calling this method.
	 */
	private void saveAgentDataLocal() throws IOException {
		ByteArrayOutputStream agentByteStream = new ByteArrayOutputStream();
		ObjectOutputStream agentObjectStream = new ObjectOutputStream(agentByteStream);
		agentObjectStream.writeObject(instance);
		agentObjectStream.close();
		getLocalAgent();
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
		// The serialized agent is encrypted and stored with the same "encrypt" flag that
		// getLocalAgentData later uses to read it back.
		Utils.saveFile(cardId + "_agentData", Utils.encrypt(agentByteStream.toByteArray(), prefs.getInt("encrypt", 0), context, cardObject, credentials), prefs.getInt("encrypt", 0), context);
	}

	/**
	 * The saved state is what restoreState and runCreate look up under the class's canonical name.
	 * apply writes it asynchronously, while the first save in runCreate uses commit.
	 */
	void saveState() throws IOException {
		if (instance == null || clazz == null) {
			throw new IOException(INIT_ERROR_MESSAGE);
		}
		ByteArrayOutputStream agentByteStream = new ByteArrayOutputStream();
		ObjectOutputStream agentObjectStream = new ObjectOutputStream(agentByteStream);
		agentObjectStream.writeObject(instance);
		agentObjectStream.close();
		Editor editor = persistentData.edit();
		editor.putString(clazz.getCanonicalName(), Base64.encodeToString(agentByteStream.toByteArray(), Base64.DEFAULT));
		editor.apply();
	}

	/**
	 * The agent must be loaded for this to run, although clearing itself works only on cardId and
	 * context.
	 */
	void clearStateLocal() throws IOException {
		if (instance == null || clazz == null) {
			throw new IOException(INIT_ERROR_MESSAGE);
		}
		Utils.clear(cardId, context);
	}

	void saveStateLocal(int encryptionType) throws IOException {
		if (instance == null || clazz == null) {
			throw new IOException(SAVE_STATE_LOCAL_ERROR_MESSAGE);
		}
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		byte pack1 = 0, pack2 = 0;
		// The low nibble must be one of the three Utils encryption modes or CRYPTO_ERROR is
		// thrown. In the high nibble only STORE_IN_SE is kept, and any other high bits are
		// dropped. The two parts are then OR-ed into the stored flag.
		switch (encryptionType & 0x0f) {
			case Utils.NO_ENCRYPTION:
				pack1 = Utils.NO_ENCRYPTION;
				break;
			case Utils.ENCRYPT_WITH_ANDROID_KEY_STORE_KEY:
				pack1 = Utils.ENCRYPT_WITH_ANDROID_KEY_STORE_KEY;
				break;
			case Utils.ENCRYPT_WITH_TOKEN_SECRET:
				pack1 = Utils.ENCRYPT_WITH_TOKEN_SECRET;
				break;
			default:
				throw new IOException("CRYPTO_ERROR");
		}
		switch (encryptionType & 0xf0) {
			case Utils.STORE_IN_SE:
				pack2 = Utils.STORE_IN_SE;
				break;
		}
		byte encrypttype = (byte) (pack1 | pack2);
		// The flag is saved before the files are written. getLocalAgent and getLocalAgentData read
		// it back, so the files must always be written with the value stored here.
		editor.putInt("encrypt", encrypttype);
		editor.apply();
		// saving card agent
		Utils.saveFile(cardId + "_agent", Utils.encrypt(agent, encrypttype, context, cardObject, credentials), encrypttype, context);
		saveAgentDataLocal(); // saving agent data
		cardConnection.saveCardDetailsLocal();
	}

	private byte[] getLocalAgentData() throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
		byte[] data = Utils.getFile(cardId + "_agentData", prefs.getInt("encrypt", 0), context);
		if (data == null) {
			throw new IOException(NO_AGENT_DATA_MESSAGE);
		}
		return Utils.decrypt(data, prefs.getInt("encrypt", 0), context, cardObject, credentials);

	}

	/**
	 * With no saved "encrypt" flag the lookup uses 0. NO_AGENT here is how the constructor learns
	 * it must download the agent.
	 */
	private byte[] getLocalAgent() throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
		byte[] data = Utils.getFile(cardId + "_agent", prefs.getInt("encrypt", 0), context);
		if (data == null) {
			throw new IOException(NO_AGENT_MESSAGE);
		}
		return Utils.decrypt(data, prefs.getInt("encrypt", 0), context, cardObject, credentials);
	}

	private void notifyInterface(String message, short messageCode, Exception e) {
		final VirtualCardMessaging.Message m = new VirtualCardMessaging.Message(cardObject, cardId, message, messageCode, e);
		cardConnection.message(m);
	}



	/**
	 * Calls the agent's public init(CardConnection, JSONObject). Any failure, including a missing
	 * class or instance, clears both fields, so the run methods report errors from then on.
	 */
	private void init(JSONObject agentBehavior) throws IOException {
		if (clazz == null || instance == null) {
			clazz = null;
			instance = null;
			throw new IOException(INIT_ERROR_MESSAGE);
		}
		try {
			Class[] methodArgs = new Class[2];
			methodArgs[0] = CardConnection.class;
			methodArgs[1] = JSONObject.class;
			Method method = clazz.getMethod("init", methodArgs);
			method.invoke(instance, cardConnection, agentBehavior);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			clazz = null;
			instance = null;
			throw new IOException(INIT_ERROR_MESSAGE);
		}
	}

	/**
	 * On the install path in runCreate, instance stays null unless this is called: only
	 * restoreState and this setter assign it, and the init that follows install needs it non-null.
	 */
	public void setInstance(Object obj) {
		instance = obj;
	}

	/**
	 * The CardConnection must hold a connector before the agent runs. The task polls every 10 ms
	 * until it does, because it may start while the constructor that queued it is still running.
	 */
	private void runCreate(JSONObject agentBehavior) {
		notifyInterface("card creation started", VirtualCardMessaging.CARD_CREATION_STARTED, null);
		while (cardConnection.getCardAgentConnector() == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if (clazz == null) {
			notifyInterface("card creation error", VirtualCardMessaging.CARD_CREATION_ERROR, null);
			return;
		}
		try {
			// A missing saved state means a fresh install. The static install(CardAgentConnector)
			// runs first, then init, and the new state is written with commit so it is on disk
			// before create runs.
			if (persistentData.getString(clazz.getCanonicalName(), null) == null) {
				// this is not an agent upgrade
				Class[] methodArgs = new Class[1];
				methodArgs[0] = CardAgentConnector.class;
				Method method = clazz.getMethod("install", methodArgs);
				method.invoke(null, this);
				init(agentBehavior);
				ByteArrayOutputStream agentByteStream = new ByteArrayOutputStream();
				ObjectOutputStream agentObjectStream = new ObjectOutputStream(agentByteStream);
				if (instance != null) {
					agentObjectStream.writeObject(instance);
					agentObjectStream.close();
					Editor editor = persistentData.edit();
					editor.putString(clazz.getCanonicalName(), Base64.encodeToString(agentByteStream.toByteArray(), Base64.DEFAULT));
					editor.commit();
				}
			}
			Class[] methodArgs2 = new Class[0];
			Method method = clazz.getMethod("create", methodArgs2);
			// create runs both after a fresh install and after state was restored, so it runs on
			// each construction of the connector.
			method.invoke(instance);

			notifyInterface("card creation finished", VirtualCardMessaging.CARD_CREATION_COMPLETED, null);
			VirtualCardGcmNotificationManager.registerVirtualCard(context, cardObject);
		} catch (IllegalAccessException | IllegalArgumentException | SecurityException | InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
			notifyInterface("card creation error", VirtualCardMessaging.CARD_CREATION_ERROR, e);
		} catch (IOException e) {
			Utils.clear(cardId, context);
			notifyInterface("card creation error", VirtualCardMessaging.CARD_CREATION_ERROR, e);
		}
	}

	private void create(JSONObject agentBehavior) {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.CREATE, agentBehavior));
	}

	/**
	 * The run methods below share one pattern. They check clazz and instance, call a public method
	 * of the same name on the agent by reflection, and send STARTED, COMPLETED or ERROR messages.
	 * Exceptions thrown inside the agent arrive as InvocationTargetException and become an ERROR
	 * message that carries the exception.
	 */
	private void runDisconnected() {
		if (clazz == null || instance == null) {
			notifyInterface("card agent disconnect error", VirtualCardMessaging.CARD_AGENT_DISCONNECT_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("disconnected", methodArgs);
			method.invoke(instance);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card agent disconnect error", VirtualCardMessaging.CARD_AGENT_DISCONNECT_ERROR, e);
		}
	}

	/**
	 * Each public lifecycle method only queues an AgentCmdTask and returns, so callers never wait
	 * for the agent and learn the outcome through messages.
	 */
	void disconnected() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.DISCONNECTED));
	}

	private void runWakeupAlarmTriggered() {
		if (clazz == null || instance == null) {
			notifyInterface("card agent wakeup alarm triggered error", VirtualCardMessaging.CARD_AGENT_WAKEUP_ALARM_TRIGGERED_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("wakeupAlarmTriggered", methodArgs);
			method.invoke(instance);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card agent wakeup alarm triggered error", VirtualCardMessaging.CARD_AGENT_WAKEUP_ALARM_TRIGGERED_ERROR, e);
		}
	}

	void wakeupAlarmTriggered() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.WAKEUP_ALARM));
	}

	private void runActivated() {
		notifyInterface("card activate started", VirtualCardMessaging.CARD_ACTIVATE_STARTED, null);
		if (clazz == null || instance == null) {
			notifyInterface("card activate error", VirtualCardMessaging.CARD_ACTIVATE_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("activated", methodArgs);
			method.invoke(instance);
			notifyInterface("card activate finished", VirtualCardMessaging.CARD_ACTIVATE_COMPLETED, null);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card activate error", VirtualCardMessaging.CARD_ACTIVATE_ERROR, e);
		}

	}

	void activated() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.ACTIVATED));
	}

	private void runDeactivated() {
		notifyInterface("card deactivate started", VirtualCardMessaging.CARD_DEACTIVATE_STARTED, null);
		if (clazz == null || instance == null) {
			notifyInterface("card deactivate error", VirtualCardMessaging.CARD_DEACTIVATE_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("deactivated", methodArgs);
			method.invoke(instance);
			notifyInterface("card deactivate finished", VirtualCardMessaging.CARD_DEACTIVATE_COMPLETED, null);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card deactivate error", VirtualCardMessaging.CARD_DEACTIVATE_ERROR, e);
		}
	}

	void deactivated() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.DEACTIVATED));
	}

	/**
	 * messageApproval is looked up with a primitive boolean parameter, so the agent must declare
	 * boolean, not Boolean.
	 */
	private void runMessageApproval(boolean approved, ApprovalData approvalData) {
		notifyInterface("card message approval started", VirtualCardMessaging.CARD_MESSAGE_APPROVAL_STARTED, null);
		if (clazz == null || instance == null) {
			notifyInterface("card message approval error", VirtualCardMessaging.CARD_MESSAGE_APPROVAL_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[2];
			methodArgs[0] = boolean.class;
			methodArgs[1] = ApprovalData.class;
			Method method = clazz.getMethod("messageApproval", methodArgs);
			method.invoke(instance, approved, approvalData);
			notifyInterface("card message approval finished", VirtualCardMessaging.CARD_MESSAGE_APPROVAL_COMPLETED, null);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card message approval error", VirtualCardMessaging.CARD_MESSAGE_APPROVAL_ERROR, e);
		}
	}

	void messageApproval(boolean approval, ApprovalData approvalData) {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.APPROVAL, approval, approvalData));
	}

	private void runMessageFromRemoteCard(String message) {
		notifyInterface("card message delivery started", VirtualCardMessaging.CARD_MESSAGE_DELIVERY_STARTED, null);
		if (clazz == null || instance == null) {
			notifyInterface("card message delivery error", VirtualCardMessaging.CARD_MESSAGE_DELIVERY_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[1];
			methodArgs[0] = String.class;
			Method method = clazz.getMethod("messageFromRemoteCard", methodArgs);
			method.invoke(instance, message);
			notifyInterface("card message delivery finished", VirtualCardMessaging.CARD_MESSAGE_DELIVERY_COMPLETED, null);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card message delivery error", VirtualCardMessaging.CARD_MESSAGE_DELIVERY_ERROR, e);
		}
	}

	void messageFromRemoteCard(String message) {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.MESSAGE, message));
	}

	private void runTransactionFinished() {
		notifyInterface("card transaction finished routine started", VirtualCardMessaging.CARD_TRANSACTION_ENDED_ROUTINE_STARTED, null);
		if (clazz == null || instance == null) {
			notifyInterface("card transaction finished routine error", VirtualCardMessaging.CARD_TRANSACTION_ENDED_ROUTINE_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("transactionFinished", methodArgs);
			method.invoke(instance);
			notifyInterface("card transaction finished routine finished", VirtualCardMessaging.CARD_TRANSACTION_ENDED_ROUTINE_COMPLETED, null);
		} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | IllegalArgumentException | SecurityException e) {
			notifyInterface("card transaction finished routine error", VirtualCardMessaging.CARD_TRANSACTION_ENDED_ROUTINE_ERROR, e);
		}
	}

	void transactionFinished() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.TRANSACTION_FINISHED));
	}

	private void runTransactionStarted() {
		notifyInterface("card transaction started routine started", VirtualCardMessaging.CARD_TRANSACTION_STARTED_ROUTINE_STARTED, null);
		if (clazz == null || instance == null) {
			notifyInterface("card transaction started routine error", VirtualCardMessaging.CARD_TRANSACTION_STARTED_ROUTINE_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("transactionStarted", methodArgs);
			method.invoke(instance);
			notifyInterface("card transaction started routine finished", VirtualCardMessaging.CARD_TRANSACTION_STARTED_ROUTINE_COMPLETED, null);
		} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | SecurityException | InvocationTargetException e) {
			notifyInterface("card transaction started routine error", VirtualCardMessaging.CARD_TRANSACTION_STARTED_ROUTINE_ERROR, e);
		}

	}

	void transactionStarted() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.TRANSACTION_STARTED));
	}

	private void runSentApdu() {
		if (clazz == null || instance == null) {
			notifyInterface("card sent apdu routine error", VirtualCardMessaging.CARD_SENT_APDU_ROUTINE_ERROR, null);
			return;
		}
		try {
			Class[] methodArgs = new Class[0];
			Method method = clazz.getMethod("sentApdu", methodArgs);
			method.invoke(instance);
		} catch (IllegalAccessException | SecurityException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
			notifyInterface("card sent apdu routine error", VirtualCardMessaging.CARD_SENT_APDU_ROUTINE_ERROR, e);
		}

	}

	void sentApdu() {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.SENT_APDU));
	}

	/**
	 * The outcome always goes to the transaction's callback rather than a return value. Failures
	 * before dispatch give a null response and an IOException, while errors from the agent become
	 * status-word responses.
	 */
	private void runProcess(Transaction transaction, byte[] commandApdu, short protocol) {
		if (clazz == null || instance == null) {
			processCallback(transaction, null, false, new IOException(CLASS_NOT_FOUND_MESSAGE));
			return;
		}
		if (commandApdu == null || transaction == null) {
			processCallback(transaction, null, false, new IOException("BAD_PARAM"));
			return;
		}
		try {
			// Agent protocol codes are mapped to APDU media constants; any other value is passed
			// through unchanged.
			if (protocol == Agent.NFC_TRANSACTION) {
				protocol = APDU.PROTOCOL_MEDIA_NFC;
			} else if (protocol == Agent.SOFT_TRANSACTION) {
				protocol = APDU.PROTOCOL_MEDIA_SOFT;
			}
			byte[] process_resp = null;
			try {
				// An agent class that implements ExtendedLength gets the APDU set up with
				// extended-length handling.
				boolean isExtendedLength = ExtendedLength.class.isAssignableFrom(clazz);
				if (isExtendedLength) {
					apduObject.setData(commandApdu, ((Agent) instance).getProprietaryApplet(), protocol, true);
				} else {
					apduObject.setData(commandApdu, ((Agent) instance).getProprietaryApplet(), protocol, false);
				}
			} catch (ISOException e) {
				process_resp = new byte[2];
				short reason = e.getReason();
				process_resp[0] = (byte) ((reason >> 8) & 0xff);
				process_resp[1] = (byte) (reason & 0xff);
				if (apduObject.getTransactionSuccess()) {
					processCallback(transaction, process_resp, true, null);
				} else {
					processCallback(transaction, process_resp, false, null);
				}
				return;
			}
			try {
				Class[] methodArgs = new Class[1];
				methodArgs[0] = APDU.class;
				Method method = clazz.getMethod("process", methodArgs);
				method.invoke(instance, apduObject);
			} catch (IllegalAccessException | SecurityException | IllegalArgumentException | NoSuchMethodException e) {
				throw new IOException(CLASS_NOT_FOUND_MESSAGE);
			} catch (InvocationTargetException e) {
				short reason = 0x6f00;
				if (e.getTargetException().getClass() == ISOException.class) {
					reason = ((ISOException) e.getCause()).getReason();
				}
				throw new ISOException(reason);
			}
			process_resp = apduObject.getData();
			// Data counts only when the agent left the APDU in STATE_FULL_OUTGOING; otherwise an
			// empty response is used.
			if (process_resp == null || apduObject.getState() != APDU.STATE_FULL_OUTGOING) {
				process_resp = new byte[0];
			}
			// non-proprietary applets get the status word 9000 appended
			if (!((Agent) instance).getProprietaryApplet()) {
				// For example, 3 data bytes {a, b, c} become {a, b, c, 0x90, 0x00}, and an empty
				// response becomes just {0x90, 0x00}.
				byte[] result = new byte[process_resp.length + 2];
				System.arraycopy(process_resp, 0, result, 0, process_resp.length);
				result[process_resp.length] = (byte) 0x90;
				result[process_resp.length + 1] = (byte) 0x00;
				process_resp = result;
			}
			if (apduObject.getTransactionSuccess()) {
				processCallback(transaction, process_resp, true, null);
			} else {
				processCallback(transaction, process_resp, false, null);
			}
		} catch (ISOException e) {
			byte[] process_resp;
			// Proprietary applets get an empty response on error, and others get the reason as a
			// status word. success still follows the APDU's transaction flag.
			if (((Agent) instance).getProprietaryApplet()) {
				process_resp = new byte[0];
			} else {
				process_resp = new byte[2];
				short reason = e.getReason();
				process_resp[0] = (byte) ((reason >> 8) & 0xff);
				process_resp[1] = (byte) (reason & 0xff);
			}
			if (apduObject.getTransactionSuccess()) {
				processCallback(transaction, process_resp, true, null);
			} else {
				processCallback(transaction, process_resp, false, null);
			}
			return;
		} catch (IOException e) {
			processCallback(transaction, null, false, e);
		}
	}

	private void processCallback(Transaction transaction, byte[] responseApdu, boolean success, IOException e) {
		if (transaction != null) {
			transaction.callBack(responseApdu, success, e);
		}
	}

	void process(Transaction transaction, byte[] commandApdu, short protocol) {
		threadPoolExecutor.execute(new AgentCmdTask(AgentCmdTask.PROCESS, transaction, commandApdu, protocol));
	}

	/**
	 * A queued lifecycle call with up to three untyped arguments whose meaning depends on type.
	 * For PROCESS, o1 is the Transaction, o2 the command bytes and o3 a boxed Short. For APPROVAL,
	 * o1 is a Boolean and o2 the ApprovalData. For MESSAGE, o1 is the String, and for CREATE, o1
	 * is the behaviour JSON.
	 */
	private class AgentCmdTask implements Runnable {

		private int type;
		private Object o1, o2, o3;

		static final int PROCESS = 0;
		static final int DISCONNECTED = 1;
		static final int WAKEUP_ALARM = 2;
		static final int ACTIVATED = 3;
		static final int DEACTIVATED = 4;
		static final int TRANSACTION_FINISHED = 5;
		static final int TRANSACTION_STARTED = 6;
		static final int SENT_APDU = 7;
		static final int APPROVAL = 8;
		static final int MESSAGE = 9;
		static final int CREATE = 10;

		AgentCmdTask(int type) {
			this.type = type;
		}

		AgentCmdTask(int type, Object o1) {
			this.type = type;
			this.o1 = o1;
		}


		AgentCmdTask(int type, Object o1, Object o2) {
			this.type = type;
			this.o1 = o1;
			this.o2 = o2;
		}

		AgentCmdTask(int type, Object o1, Object o2, Object o3) {
			this.type = type;
			this.o1 = o1;
			this.o2 = o2;
			this.o3 = o3;
		}

		void execute() {
			switch(type) {
				case PROCESS:
					Transaction transaction = null;
					byte[] commandApdu = null;
					if(o1 != null) {
						transaction = (Transaction) o1;
					}
					if(o2 != null) {
						commandApdu = (byte[]) o2;
					}

					// o3 is always set by process() from a primitive short, so the unboxing cannot
					// see null.
					runProcess(transaction, commandApdu, (Short) o3);
					break;
				case DISCONNECTED:
					runDisconnected();
					break;
				case WAKEUP_ALARM:
					runWakeupAlarmTriggered();
					break;
				case ACTIVATED:
					runActivated();
					break;
				case DEACTIVATED:
					runDeactivated();
					break;
				case TRANSACTION_FINISHED:
					runTransactionFinished();
					break;
				case TRANSACTION_STARTED:
					runTransactionStarted();
					break;
				case SENT_APDU:
					runSentApdu();
					break;
				case APPROVAL: {
					ApprovalData data = null;
					if(o2 != null) {
						data = (ApprovalData) o2;
					}
					// o1 comes from a primitive boolean in messageApproval, so it is never null
					// here.
					runMessageApproval((Boolean) o1, data);
					break;
				}
				case MESSAGE: {
					String message = null;
					if(o1 != null) {
						message = (String) o1;
					}
					runMessageFromRemoteCard(message);
					break;
				}
				case CREATE: {
					JSONObject agentBehavior = null;
					if(o1 != null) {
						agentBehavior = (JSONObject) o1;
					}
					runCreate(agentBehavior);
					break;
				}
			}
		}

		@Override
		public void run() {
			// When another VirtualCard is now registered for this cardId, this card's connection
			// is cleared first, but the task still runs against this connector's agent.
			VirtualCard loadedCard = CardConnection.getCardConnectionMap().get(cardId);
			if(loadedCard != null && loadedCard != cardObject) {
				cardObject.clearCardConnection();
			}
			execute();
		}
	}

	private File getTempDexDirectory(Context context) {
		// The per-card folder name keeps the dex files of different cards apart.
		File result = new File(new ContextCompat().getCodeCacheDir(context), TEMP_DEX_FOLDER_NAME + '_' + cardId);
		result = createFilesDir(result);
		return result;
	}

	private File createFilesDir(File target) {
		// The second exists check covers the folder appearing between the two calls, for example
		// when another thread creates it; null is returned only when it truly cannot be created.
		if (target.exists() || target.mkdirs()) {
			return target;
		}
		if (target.exists()) {
			return target;
		}
		Log.w(TAG, "Unable to create sub file/directory: " + target.getPath());
		return null;
	}

	/**
	 * Deletes depth-first and stops at the first entry that cannot be deleted, returning false and
	 * leaving the rest in place. A plain file is deleted directly.
	 */
	private boolean deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDirectory(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}
}
