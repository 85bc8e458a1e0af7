/*
 * Keeps app-wide default credentials (consumer key and secret, access token, token secret, and an
 * optional hardware ID) in static fields. They are backed by a private SharedPreferences file in
 * which each value is encrypted with Utils' Android keystore helpers and Base64-encoded. Callers
 * stage values through the ISet builder from getSetter, which copies non-null values into the
 * cache and can persist them with store. Each getter returns the cached value or, when it is null,
 * calls getStored, which decrypts the stored values and refills all five cache fields together.
 * delete wipes both the cache and the file. The two fast-load checks combine a per-card
 * preferences flag, a card details file and the cached token secret.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;

public class DefaultCredentials {

    /**
     * Result codes of whichAreRequiredForFastLoad; FAST_LOAD_NOT_POSSIBLE also serves as the
     * masked "encrypt" value 3 that both fast-load checks compare against.
     */
    public static final int NONE = 0;
    public static final int TOKEN_SECRET = 2;
    public static final int FAST_LOAD_NOT_POSSIBLE = 3;

    /**
     * Returns false when a card details file exists and the low four bits of the card's "encrypt"
     * flag are 0 or 1, or are 3 while a token secret is stored; every other case, including a
     * missing file, returns true.
     */
    public static boolean isRequiredForFastLoad(Context appContext, String cardId)
    {

        // Per-card preferences file; the "encrypt" int defaults to 0 when absent and is also
        // passed to Utils.fileExists along with the details file name.
        SharedPreferences prefs = appContext.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        // The first test compares the unmasked flag, the second only its low four bits; for a flag
        // of 0x11 (17) the first fails, the second sees 1 and passes, so the result is false.
        if(Utils.fileExists(cardId + "_cardDetails", prefs.getInt("encrypt", 0), appContext) && (prefs.getInt("encrypt", 0) <= 1))
            return false;
        else if(Utils.fileExists(cardId + "_cardDetails", prefs.getInt("encrypt", 0), appContext) &&
                ((prefs.getInt("encrypt", 0) & 0xf) <= 1))
            return false;
        else if((Utils.fileExists(cardId + "_cardDetails", prefs.getInt("encrypt", 0), appContext)) && (((prefs.getInt("encrypt", 0) & 0xf) == FAST_LOAD_NOT_POSSIBLE)  && (getTokenSecret(appContext) != null))) {
            return false;
        }
        // Reached when no earlier test matched, for example a missing card details file, a masked
        // flag of 2, or 3 while getTokenSecret returns null.
        return true;
    }
    /**
     * Same tests as isRequiredForFastLoad, but as a code: NONE for a masked flag of 0 or 1,
     * TOKEN_SECRET for 3 with no token secret, NONE for 3 with one, otherwise FAST_LOAD_NOT_POSSIBLE.
     */
    public static int whichAreRequiredForFastLoad(Context appContext, String cardId)
    {
        SharedPreferences prefs =
                appContext.getSharedPreferences("com.ellatro.virtualcard." + cardId, Context.MODE_PRIVATE);
        if(Utils.fileExists(cardId + "_cardDetails", prefs.getInt("encrypt", 0), appContext) && ((prefs.getInt("encrypt", 0) & 0xf) <= 1))
            return NONE;
        else if((Utils.fileExists(cardId + "_cardDetails", prefs.getInt("encrypt", 0), appContext)) && ((prefs.getInt("encrypt", 0) & 0xf) == FAST_LOAD_NOT_POSSIBLE)) {
            // getTokenSecret may call getStored, which decrypts the stored defaults and overwrites
            // every static cache field.
            return (getTokenSecret(appContext) == null) ? TOKEN_SECRET : NONE;
        }
        // Also returned when the card details file does not exist.
        return FAST_LOAD_NOT_POSSIBLE;
    }

    /**
     * Process-wide cache shared by the getters, getStored, the Setter and delete; a null field
     * makes the matching getter read storage again.
     */
    private static String defaultConsumerKey = null;
    private static String defaultConsumerSecret = null;
    private static String defaultAccessToken = null;
    private static String defaultTokenSecret = null;
    private static String defaultHardwareId = null;
    /**
     * Read-only snapshot built by getStored; hardwareId may be null, while the other four are
     * never null there because getStored returns null first.
     */
    static class StoredCredentials {
        StoredCredentials(String consumerKey, String consumerSecret, String accessToken, String tokenSecret, String hardwareId) {
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
            this.accessToken = accessToken;
            this.tokenSecret = tokenSecret;
            this.hardwareId = hardwareId;
        }
        private String consumerKey;
        private String consumerSecret;
        private String accessToken;
        private String tokenSecret;
        private String hardwareId;


        String getConsumerKey() {
            return consumerKey;
        }

        String getConsumerSecret() {
            return consumerSecret;
        }

        String getAccessToken() {
            return accessToken;
        }

        String getTokenSecret() {
            return tokenSecret;
        }

        String getHardwareId() {
            return hardwareId;
        }
    }

        /**
         * Decrypts each present value and turns the bytes into a String with the platform default
         * charset, matching String.getBytes() in store. Returns null on an IOException from
         * decryption or when any of the first four values is missing; the hardware ID is optional.
         * On success it overwrites all five cache fields, including ones the caller did not ask
         * for.
         */
        private static StoredCredentials getStored(Context appContext) {
            SharedPreferences prefs = appContext.getSharedPreferences("com.ellatro.virtualcard.DefaultCredentials", Context.MODE_PRIVATE);

            String encConsumerKey = prefs.getString("consumerKey", null);
            String encConsumerSecret = prefs.getString("consumerSecret", null);
            String encAccessToken = prefs.getString("accessToken", null);
            String encTokenSecret = prefs.getString("tokenSecret", null);
            String encHardwareId = prefs.getString("hardwareId", null);

            try {
            if(encConsumerKey != null)
                encConsumerKey = new String(Utils.decryptAndroidKeyStoreKey(Base64.decode(encConsumerKey, Base64.DEFAULT), appContext));
            if(encConsumerSecret != null)
                encConsumerSecret = new String(Utils.decryptAndroidKeyStoreKey(Base64.decode(encConsumerSecret, Base64.DEFAULT), appContext));
            if(encAccessToken != null)
                encAccessToken = new String(Utils.decryptAndroidKeyStoreKey(Base64.decode(encAccessToken, Base64.DEFAULT), appContext));
            if(encTokenSecret != null)
                encTokenSecret = new String(Utils.decryptAndroidKeyStoreKey(Base64.decode(encTokenSecret, Base64.DEFAULT), appContext));
            if(encHardwareId != null)
                encHardwareId = new String(Utils.decryptAndroidKeyStoreKey(Base64.decode(encHardwareId, Base64.DEFAULT), appContext));
            } catch (IOException e) {
            return null;
        }
        if(encConsumerKey == null || encConsumerSecret == null || encAccessToken == null || encTokenSecret == null)
            return null;
            defaultConsumerSecret = encConsumerSecret;
            defaultConsumerKey = encConsumerKey;
            defaultAccessToken = encAccessToken;
            defaultTokenSecret = encTokenSecret;
            defaultHardwareId = encHardwareId;

            return new StoredCredentials(encConsumerKey, encConsumerSecret, encAccessToken, encTokenSecret, encHardwareId);
        }

    /**
     * Clears the cache first, then empties the defaults file with a synchronous commit, so later
     * getters find nothing and return null.
     */
    public static void delete(Context appContext) {
        defaultConsumerSecret = null;
        defaultConsumerKey = null;
        defaultTokenSecret = null;
        defaultAccessToken = null;
        defaultHardwareId = null;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("com.ellatro.virtualcard." + "DefaultCredentials", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Persists the cached defaults; a missing required value throws a RuntimeException naming it
     * before anything is written, while hardwareId may be null.
     */
    public static void store(Context appContext) throws RuntimeException, IOException {

        if(defaultConsumerKey == null)
            throw new RuntimeException("NO_DEFAULT_CONSUMER_KEY");
        if(defaultConsumerSecret == null)
            throw new RuntimeException("NO_DEFAULT_CONSUMER_SECRET");
        if(defaultAccessToken == null)
            throw new RuntimeException("NO_DEFAULT_ACCESS_TOKEN");
        if(defaultTokenSecret == null)
            throw new RuntimeException("NO_DEFAULT_TOKEN_SECRET");




        SharedPreferences.Editor editor = appContext.getSharedPreferences("com.ellatro.virtualcard." + "DefaultCredentials", Context.MODE_PRIVATE).edit();
        // Clearing first removes a previously stored hardwareId when the cached one is now null.
        editor.clear();
        // Each value is keystore-encrypted and then Base64-encoded with DEFAULT flags, the format
        // getStored decodes.
        editor.putString("consumerKey", Base64.encodeToString(Utils.encryptAndroidKeyStoreKey(defaultConsumerKey.getBytes(), appContext), Base64.DEFAULT));
        editor.putString("consumerSecret", Base64.encodeToString(Utils.encryptAndroidKeyStoreKey(defaultConsumerSecret.getBytes(), appContext), Base64.DEFAULT));
        editor.putString("accessToken", Base64.encodeToString(Utils.encryptAndroidKeyStoreKey(defaultAccessToken.getBytes(), appContext), Base64.DEFAULT));
        editor.putString("tokenSecret", Base64.encodeToString(Utils.encryptAndroidKeyStoreKey(defaultTokenSecret.getBytes(), appContext), Base64.DEFAULT));
        if(defaultHardwareId != null)
            editor.putString("hardwareId", Base64.encodeToString(Utils.encryptAndroidKeyStoreKey(defaultHardwareId.getBytes(), appContext), Base64.DEFAULT));
        editor.commit();
    }

    /**
     * Every getter follows this pattern: return the cached value, or if it is null load through
     * getStored and keep that field; when storage is incomplete the result stays null and the next
     * call reads storage again.
     */
    public static String getHardwareId(Context appContext) {
        if(defaultHardwareId == null) {
            StoredCredentials stored = getStored(appContext);
            if(stored != null)
                defaultHardwareId = stored.getHardwareId();
        }
        return defaultHardwareId;
    }

    /**
     * Also consulted by both fast-load checks to decide whether a masked flag of 3 still needs a
     * token secret.
     */
    public static String getTokenSecret(Context appContext) {
        if(defaultTokenSecret == null) {
            StoredCredentials stored = getStored(appContext);
            if(stored != null)
                defaultTokenSecret = stored.getTokenSecret();
        }
        return defaultTokenSecret;
    }
    public static String getAccessToken(Context appContext) {
        if(defaultAccessToken == null) {
            StoredCredentials stored = getStored(appContext);
            if(stored != null)
                defaultAccessToken = stored.getAccessToken();
        }
        return defaultAccessToken;
    }
    public static String getConsumerSecret(Context appContext) {
        if(defaultConsumerSecret == null) {
            StoredCredentials stored = getStored(appContext);
            if(stored != null)
                defaultConsumerSecret = stored.getConsumerSecret();
        }
        return defaultConsumerSecret;
    }
    public static String getConsumerKey(Context appContext) {
        if(defaultConsumerKey == null) {
            StoredCredentials stored = getStored(appContext);
            if (stored != null)
                defaultConsumerKey = stored.getConsumerKey();
        }
        return defaultConsumerKey;
    }
    /**
     * Returns a fresh builder on each call; its values reach the shared cache only when set or
     * store is called.
     */
    public static ISet getSetter() {
        return new Setter();
    }
    private static class Setter implements ISet {

        private String hardwareId = null;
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

        /**
         * Copies only non-null values, so a builder cannot clear a cached field; delete is the way
         * to drop credentials.
         */
        @Override
        public void set() {
            if(hardwareId != null)
                DefaultCredentials.defaultHardwareId = hardwareId;
            if(accessToken != null)
                DefaultCredentials.defaultAccessToken = accessToken;
            if(tokenSecret != null)
                DefaultCredentials.defaultTokenSecret = tokenSecret;
            if(consumerKey != null)
                DefaultCredentials.defaultConsumerKey = consumerKey;
            if(consumerSecret != null)
                DefaultCredentials.defaultConsumerSecret = consumerSecret;
        }

        /**
         * set updates the cache before DefaultCredentials.store checks for missing required
         * values, so even when store throws, the new values remain cached.
         */
        @Override
        public void store(Context appContext) throws RuntimeException, IOException {
            set();
            DefaultCredentials.store(appContext);
        }
    }
    /**
     * Chainable builder for the defaults: each setter returns the same builder, set publishes to
     * the in-memory cache, and store also persists encrypted copies.
     */
    public interface ISet {
        ISet deviceHardwareId(String hardwareId);
        ISet walletAccessToken(String accessToken);
        ISet walletTokenSecret(String tokenSecret);
        ISet mobileAppConsumerKey(String consumerKey);
        ISet mobileAppConsumerSecret(String consumerSecret);

        void set();

        void store(Context appContext) throws RuntimeException, IOException;

    }
}
