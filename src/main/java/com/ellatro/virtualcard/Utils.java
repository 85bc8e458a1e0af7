/*
 * Static helpers that encrypt stored data, route card files, convert hex and send OAuth-signed
 * HTTPS requests. encrypt and decrypt build a two-key DESede key from an MD5 digest, taken either
 * from an Android Key Store RSA modulus or from an OAuth token secret. The file helpers use a
 * secure element through the SIM Alliance Open Mobile API for _agentData files when asked and when
 * it connects, and otherwise use app-private files. A mode value packs both choices: the low four
 * bits pick the key and the next four bits pick the storage. executeHttpRequest picks GET or POST,
 * signs the request when all four credentials are present, and returns the body only for a 200
 * response.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.x500.X500Principal;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.HttpURLConnectionRequestAdapter;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpRequest;

import org.simalliance.openmobileapi.SEService;

public class Utils {
    /**
     * Low-nibble values, read through a 0xf mask, choose the key in encrypt and decrypt; 2 and the
     * values 4 to 15 reach their default case and throw.
     */
    final static short NO_ENCRYPTION = 0;
    final static short ENCRYPT_WITH_ANDROID_KEY_STORE_KEY = 1;
    final static short ENCRYPT_WITH_TOKEN_SECRET = 3;
    /**
     * High-nibble values are read through a 0xf0 mask, so a mode of 16|3 = 19 means secure element
     * storage with token-secret encryption.
     */
    final static short STORE_IN_FILESYSTEM = 0;
    final static short STORE_IN_SE = 16;

    /**
     * Returns the 16-byte MD5 of the RSA modulus stored under the package name as alias, and
     * creates the key pair on first use. Key store failures become an unchecked RuntimeException,
     * not an IOException.
     */
    private static byte[] getKeyFromAndroid(Context context) {
        try {
            // Get the AndroidKeyStore key store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);
            String packageName = context.getPackageName();
            byte[] key = getKeyStoreEntryHash(packageName);
            if (key == null) {
                // nothing is in the key store, create the RSA key pair
                createKey(context, packageName);
                // Read again after generation; this is still null if the entry is not a private
                // key entry, which encrypt and decrypt report as CRYPTO_ERROR.
                key = getKeyStoreEntryHash(packageName);
            }
            return key;
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException
                | CertificateException | UnrecoverableEntryException
                | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to create a asymmetric key", e);
        }
    }

    /**
     * Creates a public and private key and stores it using the Android Key Store, so that only
     * this application will be able to access the keys.
     */
    private static void createKey(Context context, String alias) throws NoSuchAlgorithmException
            , NoSuchProviderException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;

        // Create a start and end time, for the validity range of the key pair that's about to be generated
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate runs for one year from now, and every key gets serial number 1.
        end.add(Calendar.YEAR, 1);

        // The KeyPairGeneratorSpec object is how parameters for your key pair are passed
        // to the KeyPairGenerator
        X500Principal x500Principal = new X500Principal(String.format("CN=%s, OU=%s", alias, alias));
        // API 23 and later take KeyGenParameterSpec, and older releases take KeyPairGeneratorSpec;
        // both get the same subject, serial and dates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(x500Principal)
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .build();
        } else {
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(x500Principal)
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }

        // Initialize a KeyPair Genreator using the RSA algorithm, and the Android KeyStore
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // Pass in the details of the key that should be generated
        kpg.initialize(spec);
        // generate a key pair that shall be stored in the Android Key Store
        kpg.generateKeyPair();
    }

    // get the key from the keystore
    private static byte[] getKeyStoreEntryHash(String alias)
            throws NoSuchAlgorithmException, UnrecoverableEntryException
            , KeyStoreException, IOException, CertificateException {
        // Stays null when the alias has no entry or its entry is not a private key.
        byte[] result = null;
        // Get the AndroidKeyStore key store
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

        keyStore.load(null);

        // Get the private key entry
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        if (entry != null) {
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry rsaEntry = (KeyStore.PrivateKeyEntry) entry;
                PrivateKey rsaKey = rsaEntry.getPrivateKey();

                // the MD5 hash of the RSA modulus serves as the symmetric key material
                MessageDigest md = MessageDigest.getInstance("MD5");
                // BigInteger.toByteArray gives the two's-complement bytes, which may start with a
                // zero byte; the same pair always hashes to the same 16 bytes.
                result = md.digest(((RSAKey) rsaKey).getModulus().toByteArray());
            }
        }
        return result;
    }

    /**
     * Key store mode needs no card or credentials, so both are passed as null.
     */
    static byte[] encryptAndroidKeyStoreKey(byte[] toBeEncrypted, Context context) throws IOException {
        return encrypt(toBeEncrypted, ENCRYPT_WITH_ANDROID_KEY_STORE_KEY,context, null, null);
    }

    static byte[] encrypt(byte[] toBeEncrypted, int encryption, Context context,VirtualCard card,
                          DynamicCredentials credentials) throws IOException{
        MessageDigest md;
        try {
            // The digest is created before the switch because token-secret mode hashes the secret
            // with it.
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException("CRYPTO_ERROR");
        }

        byte[] key;
        // Storage bits are masked off, so for a mode of 19 the result is 0xf & 19 = 3, which
        // selects the token secret.
        switch (0xf&encryption)
        {
            case NO_ENCRYPTION:
                // The same array comes back unchanged, even when it is null.
                return toBeEncrypted;
            case ENCRYPT_WITH_ANDROID_KEY_STORE_KEY:
                key = getKeyFromAndroid(context);
                if (key == null)
                    throw new IOException("CRYPTO_ERROR");
                break;
            case ENCRYPT_WITH_TOKEN_SECRET:
                if (credentials!=null && credentials.getTokenSecret()!=null)
                {
                    // The secret's bytes are taken in the platform default charset.
                    key = md.digest(credentials.getTokenSecret().getBytes());
                }
                else if (credentials!=null)
                {
                    // card must not be null on this path. The check that follows reads the same
                    // credentials object again, so the reload helps only if it updates that
                    // object.
                    card.setCredentialsFromStorage();
                    if (credentials.getTokenSecret()!=null)
                    {
                        key = md.digest(credentials.getTokenSecret().getBytes());
                    }
                    else
                        throw new IOException("CRYPTO_ERROR");
                }
                else
                    throw new IOException("CRYPTO_ERROR");
                break;
            default:
                throw new IOException("CRYPTO_ERROR");
        }
        // This check comes after key selection, so in key store mode a null input still creates
        // the key pair on first use.
        if (toBeEncrypted == null)
            throw new IOException("CRYPTO_ERROR");
        try {
            byte[] threeDesKey = new byte[24];
            // The 16-byte digest K1K2 becomes K1K2K1: the first copy fills bytes 0 to 15, and the
            // second copies the first 8 digest bytes into 16 to 23.
            System.arraycopy(key, 0, threeDesKey, 0, key.length);
            System.arraycopy(key, 0, threeDesKey, key.length, threeDesKey.length - key.length);

            DESedeKeySpec keySpec = new DESedeKeySpec(threeDesKey);
            SecretKey myDesKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);

            // get the Cipher instance and encrypt the string
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            // With the zero IV and PKCS5 padding, the output is rounded up to whole 8-byte blocks
            // and gains a full block when already aligned, so 10 bytes give 16 and 16 give 24.
            IvParameterSpec initvector = new IvParameterSpec(new byte[8]);
            c.init(Cipher.ENCRYPT_MODE, myDesKey, initvector);

            toBeEncrypted = c.doFinal(toBeEncrypted);
        } catch (InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException
                | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            // Every cipher failure becomes the same CRYPTO_ERROR message, and the cause is not
            // attached.
            throw new IOException("CRYPTO_ERROR");
        }
        return toBeEncrypted;
    }

    static byte[] decryptAndroidKeyStoreKey(byte[] toBeDecrypted, Context context) throws IOException {
        return decrypt(toBeDecrypted, ENCRYPT_WITH_ANDROID_KEY_STORE_KEY,context,null,null);
    }

    /**
     * Undoes encrypt when given the same mode and the same key source: it selects the key the same
     * way and then runs DESede/CBC/PKCS5Padding in decrypt mode with the zero IV.
     */
    static byte[] decrypt(byte[] toBeDecrypted, int encrypted, Context context,VirtualCard card,
                          DynamicCredentials credentials) throws IOException{
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException("CRYPTO_ERROR");
        }

        byte[] key;
        switch (0xf&encrypted)
        {
            case NO_ENCRYPTION:
                return toBeDecrypted;
            case ENCRYPT_WITH_ANDROID_KEY_STORE_KEY:
                key = getKeyFromAndroid(context);
                if (key == null)
                    throw new IOException("CRYPTO_ERROR");
                break;
            case ENCRYPT_WITH_TOKEN_SECRET:
                if (credentials!=null && credentials.getTokenSecret()!=null)
                {
                    key = md.digest(credentials.getTokenSecret().getBytes());
                }
                else if (credentials!=null)
                {
                    // Same reload-and-recheck path as in encrypt.
                    card.setCredentialsFromStorage();
                    if (credentials.getTokenSecret()!=null)
                    {
                        key = md.digest(credentials.getTokenSecret().getBytes());
                    }
                    else
                        throw new IOException("CRYPTO_ERROR");
                }
                else
                    throw new IOException("CRYPTO_ERROR");
                break;
            default:
                throw new IOException("CRYPTO_ERROR");
        }
        if (toBeDecrypted == null)
            throw new IOException("CRYPTO_ERROR");
        try {
            byte[] threeDesKey = new byte[24];
            System.arraycopy(key, 0, threeDesKey, 0, key.length);
            // Same K1K2K1 layout as in encrypt, so both sides derive the same 24-byte key.
            System.arraycopy(key, 0, threeDesKey, key.length, threeDesKey.length - key.length);

            DESedeKeySpec keySpec = new DESedeKeySpec(threeDesKey);
            SecretKey myDesKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            IvParameterSpec initvector = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, myDesKey, initvector);

            // A wrong key usually shows up as BadPaddingException, and input that is not a
            // multiple of 8 bytes as IllegalBlockSizeException; both become CRYPTO_ERROR.
            toBeDecrypted = cipher.doFinal(toBeDecrypted);

        } catch (InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException
                | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            throw new IOException("CRYPTO_ERROR");
        }
        return toBeDecrypted;
    }

    /**
     * Returns a connected callback, or null when the SEService class cannot be found or the
     * connection does not come up; null sends the caller to the file system.
     */
    private static SEServiceCallback checkForSeLibsAndConnect(Context context)
    {
        Class c = null;
        try
        {
            c = Class.forName("org.simalliance.openmobileapi.SEService");
        }
        catch (ClassNotFoundException e)
        {
            // ignore
        }
        if (c!=null)
        {
            SEServiceCallback callback = new SEServiceCallback();
            SEService service = new SEService(context,callback);
            // On failure the service is shut down before null is returned.
            if (!callback.connected(200))
            {
                service.shutdown();
                return null;
            }
            return callback;
        }
        else
            return null;
    }

    static boolean fileExists(String filename,Context context)
    {
        // Overload that never uses the secure element.
        return fileExists(filename,STORE_IN_FILESYSTEM,context);
    }
    static boolean fileExists(String filename,int storage,Context context)
    {
        // The secure element is used only when the storage nibble equals STORE_IN_SE and the name
        // ends with _agentData; any other name, such as _cardDetails, goes to app-private files.
        if ((storage&0xf0)==STORE_IN_SE && filename.endsWith("_agentData"))
        {
            SEServiceCallback cb = checkForSeLibsAndConnect(context);
            if (cb==null)
                ; // do nothing... will revert to file system
            else
            {
                boolean exists = cb.fileExists(filename);
                // Each secure element operation opens and closes its own connection.
                cb.close();
                return exists;
            }
        }

        FileInputStream fi = null;
        try {
            // Existence is tested by opening the file: FileNotFoundException means absent, and the
            // stream is closed in finally.
            fi = context.openFileInput(filename);
        } catch (FileNotFoundException e) {
            return false;
        }
        finally
        {
            if (fi != null)
                try {
                    fi.close();
                } catch (IOException e) {
                    // ignore
                }
        }
        return true;
    }

    static void deleteFile(String filename,Context context)
    {
        deleteFile(filename,STORE_IN_FILESYSTEM,context);
    }
    static void deleteFile(String filename,int storage,Context context)
    {
        if ((storage&0xf0)==STORE_IN_SE && filename.endsWith("_agentData"))
        {
            SEServiceCallback cb = checkForSeLibsAndConnect(context);
            if (cb==null)
                ; // do nothing... will revert to file system
            else
            {
                cb.deleteFile(filename);
                cb.close();
                return;
            }
        }
        // Also reached when secure element storage is asked for but the service does not connect.
        context.deleteFile(filename);
    }

    static void saveFile(String filename, byte[] content,Context context) throws IOException
    {
        saveFile(filename,content,STORE_IN_FILESYSTEM,context);
    }
    static void saveFile(String filename, byte[] content,int storage,Context context) throws IOException
    {
        if ((storage&0xf0)==STORE_IN_SE && filename.endsWith("_agentData"))
        {
            SEServiceCallback cb = checkForSeLibsAndConnect(context);
            if (cb==null)
                ; // do nothing... will revert to file system
            else
            {
                try {
                    // The finally block closes the connection even when the save throws, and the
                    // exception still reaches the caller.
                    cb.saveFile(filename,content);
                } finally {
                    cb.close();
                }
                return;
            }
        }
        FileOutputStream fo = null;
        try {
            // MODE_PRIVATE replaces any existing file of the same name.
            fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fo.write(content);

        } catch (IOException e) {
            // Open and write failures are both rethrown as BAD_FILE_HANDLE, with the cause kept.
            throw new IOException("BAD_FILE_HANDLE", e);
        }
        finally
        {
            if (fo != null)
                try {
                    fo.close();
                } catch (IOException e) {
                    // ignore
                }
        }
    }

    static byte[] getFile(String filename,Context context)
    {
        return getFile(filename,STORE_IN_FILESYSTEM, context);
    }
    /**
     * Returns null for a missing or unreadable file, and also for an empty one, because content is
     * created only once read returns data.
     */
    static byte[] getFile(String filename,int storage,Context context)
    {
        if ((storage&0xf0)==STORE_IN_SE && filename.endsWith("_agentData"))
        {
            SEServiceCallback cb = checkForSeLibsAndConnect(context);
            if (cb==null)
                ; // do nothing... will revert to file system
            else
            {
                byte[] content = cb.getFile(filename);
                cb.close();
                return content;
            }
        }

        FileInputStream fi = null;
        byte[] content = null;
        try {
            fi = context.openFileInput(filename);
            int length;
            // Reads in 64000-byte chunks and regrows the result on each chunk, so a 100000-byte
            // file is built as 64000 bytes and then 100000.
            byte[] buffer = new byte[64000];
            while ((length = fi.read(buffer,0,buffer.length)) != -1)
            {
                if (content==null)
                    content = new byte[0];
                byte[] tmp = new byte[content.length+length];
                System.arraycopy(content,0,tmp,0,content.length);
                System.arraycopy(buffer,0,tmp,content.length,length);
                content = tmp;
            }
        } catch (IOException e) {
            // a file that could not be read whole reads as missing
            content = null;
        }
        finally
        {
            if (fi != null)
                try {
                    fi.close();
                } catch (IOException e) {
                    // ignore
                }
        }
        return content;
    }

    /**
     * Needs an even-length string, because an odd length makes charAt(i+1) throw. For 0AFF the
     * digit pairs 0,A and F,F give 0x0A and 0xFF.
     */
    static byte[] hexToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    | Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    static String byteArrayToHex(byte[] bits) {
        StringBuilder sb = new StringBuilder();
        for (byte bit : bits) {
            // On a byte, %02X prints the unsigned value in upper case, so -1 gives FF.
            sb.append(String.format("%02X", bit));
        }
        return sb.toString();
    }

    public static String executeHttpRequest(String url, SimpleArrayMap<String, String> requestParameterMap, String requestMethod, DynamicCredentials credentials
    ) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, IOException {

        // Any non-empty method other than exactly GET is sent as POST, so get in lower case also
        // becomes POST, while null or empty means GET.
        if (!TextUtils.isEmpty(requestMethod) && !"GET".equals(requestMethod)) {
            return executeHttpPostRequest(url, requestParameterMap, credentials);
        }
        return executeHttpGetRequest(url, requestParameterMap, credentials);
    }

    public static String executeHttpGetRequest(String url, SimpleArrayMap<String, String> requestParameterMap, DynamicCredentials credentials
    ) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, IOException {


        String requestParameterQueryString = encodeRequestParameterQueryString(requestParameterMap);

        // The ? is added even when the map is empty.
        HttpsURLConnection urlConnection = createHttpsURLConnection(url + "?" + requestParameterQueryString);

        // credentials must not be null; when any of the four values is missing, the request goes
        // out unsigned.
        if (credentials.getAccessToken() != null && credentials.getTokenSecret() != null && credentials.getConsumerKey() != null && credentials.getConsumerSecret() != null) {
            OAuthConsumer consumer = new DefaultOAuthConsumer(credentials.getConsumerKey(), credentials.getConsumerSecret());
            consumer.setTokenWithSecret(credentials.getAccessToken(), (credentials.getTokenSecret()));
            // Signing sets a request header, so it has to happen before connectAndProcessResponse
            // connects.
            consumer.sign(urlConnection);
        }
        return connectAndProcessResponse(urlConnection);
    }

    @NonNull
    private static String encodeRequestParameterQueryString(SimpleArrayMap<String, String> requestParameterMap) throws UnsupportedEncodingException {
        StringBuilder requestParameterQueryStringBuilder = new StringBuilder();
        String encoding = "ISO-8859-1";
        for (int i = 0; i < requestParameterMap.size(); i++) {
            if (i > 0) {
                requestParameterQueryStringBuilder.append("&");
            }
            requestParameterQueryStringBuilder.append(requestParameterMap.keyAt(i));
            requestParameterQueryStringBuilder.append("=");
            requestParameterQueryStringBuilder.append(URLEncoder.encode(requestParameterMap.valueAt(i), encoding));
        }
        return requestParameterQueryStringBuilder.toString();
    }

    public static String executeHttpPostRequest(String url, SimpleArrayMap<String, String> requestParameterMap, DynamicCredentials credentials) throws OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException, IOException {

        String requestParameterQueryString = encodeRequestParameterQueryString(requestParameterMap);

        HttpsURLConnection urlConnection = createHttpsURLConnection(url);

        String contentType = "application/x-www-form-urlencoded";
        String charset = "ISO-8859-1";
        urlConnection.setRequestProperty("Content-Type", contentType + "; charset=" + charset);
        urlConnection.setRequestMethod("POST");

        if (credentials.getAccessToken() != null && credentials.getTokenSecret() != null && credentials.getConsumerKey() != null && credentials.getConsumerSecret() != null) {
            PostEnabledOAuthConsumer consumer = new PostEnabledOAuthConsumer(credentials.getConsumerKey(), credentials.getConsumerSecret());
            consumer.setTokenWithSecret(credentials.getAccessToken(), credentials.getTokenSecret());
            // The form body goes to the signer so its parameters are part of the signature.
            consumer.sign(urlConnection, requestParameterQueryString);
        }

        // The body is written after signing, because opening the output stream starts the request
        // and headers can no longer be set.
        urlConnection.setDoOutput(true);
        urlConnection.getOutputStream().write(requestParameterQueryString.getBytes(charset));
        urlConnection.getOutputStream().close();
        return connectAndProcessResponse(urlConnection);
    }

    /**
     * Returns an empty string for any status other than 200, including the other 2xx codes;
     * response lines are joined without their line breaks.
     */
    private static String connectAndProcessResponse(HttpsURLConnection urlConnection) throws IOException {
        StringBuilder responseBuilder = new StringBuilder();
        String response = "";
        // make a connection to the server
        urlConnection.connect();
        // get server's response
        if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            // The response is decoded with the platform default charset.
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String buffer = "";
            while ((buffer = responseReader.readLine()) != null) {
                responseBuilder.append(buffer);
            }
            responseReader.close();

            response = responseBuilder.toString();
        }
        return response;
    }

    @NonNull
    private static HttpsURLConnection createHttpsURLConnection(String url) throws IOException {
        // The cast means only https URLs work here; an http URL throws ClassCastException.
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 10 seconds to read and 15 to connect.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        return urlConnection;
    }

    // Consumer that includes the form-encoded POST body when signing
    private static class PostEnabledOAuthConsumer extends DefaultOAuthConsumer {
        public PostEnabledOAuthConsumer(String consumerKey, String consumerSecret) {
            super(consumerKey, consumerSecret);
        }

        /**
         * Makes the same type check as the library's default wrap, but the adapter also carries
         * the body.
         */
        protected HttpRequest wrap(Object request, String body) {
            if (!(request instanceof HttpURLConnection)) {
                throw new IllegalArgumentException("The default consumer expects requests of type java.net.HttpURLConnection");
            }

            return new PostEnabledHttpURLConnectionRequestAdapter((HttpURLConnection) request, body);
        }

        /**
         * Wraps the request with its body and then runs the library's usual signing on it.
         */
        public HttpRequest sign(Object request, String body) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
            HttpRequest wrappedRequest = this.wrap(request, body);
            return this.sign(wrappedRequest);
        }
    }

    private static class PostEnabledHttpURLConnectionRequestAdapter extends HttpURLConnectionRequestAdapter {
        /**
         * Form body that the signer reads as the message payload.
         */
        private String body;

        public PostEnabledHttpURLConnectionRequestAdapter(HttpURLConnection request, String body) {
            super(request);
            this.body = body;
        }

        public InputStream getMessagePayload() throws IOException {
            // Encoded as ISO-8859-1, the same charset the POST body is sent in.
            return new ByteArrayInputStream(body.getBytes("ISO-8859-1"));
        }
    }

    /**
     * Deletes a card's three files using the mode stored before the reset, so _agentData is
     * removed from the secure element if it was stored there.
     */
    static void clear(String virtualCardName,Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("com.ellatro.virtualcard."+virtualCardName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int encrypted = sp.getInt("encrypt",Utils.STORE_IN_FILESYSTEM);
        // apply writes asynchronously, so the reset may not be on disk yet when the deletes run.
        editor.putInt("encrypt",0);
        editor.apply();

        // Only _agentData can go to the secure element; the other two names are deleted from
        // app-private files whatever the mode.
        Utils.deleteFile(virtualCardName + "_cardDetails",encrypted,context);
        Utils.deleteFile(virtualCardName + "_agent",encrypted,context);
        Utils.deleteFile(virtualCardName + "_agentData",encrypted,context);
    }
}
