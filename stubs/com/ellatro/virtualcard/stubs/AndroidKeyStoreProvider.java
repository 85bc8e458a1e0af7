/*
 * Stand-in for the device's AndroidKeyStore JCA provider (a host part Robolectric lacks): a
 * KeyStore whose entries are RSA key pairs made by its KeyPairGenerator from a
 * KeyGenParameterSpec or KeyPairGeneratorSpec alias, kept for the life of the process. Register it
 * with Security.addProvider, as the device does at boot.
 */
package com.ellatro.virtualcard.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /**
     * Keys live only in this static map and are gone when the process ends, unlike the device's
     * store, which keeps them.
     */
    private static final ConcurrentHashMap<String, KeyPair> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** The RSA key pair generator: the spec's alias names the pair in the store. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias = null;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // The device's AndroidKeyStore generator also refuses a bare key size, but it throws
            // IllegalArgumentException rather than UnsupportedOperationException.
            throw new UnsupportedOperationException("an alias is needed: use a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            } else if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported spec " + params);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Always 2048 bits, whatever size the spec asks for; the device's generator uses
                // the spec's key size.
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                keys.put(alias, keyPair);
                return keyPair;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The key store: every entry is a private key with its one-certificate chain. */
    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair keyPair = keys.get(alias);
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair keyPair = keys.get(alias);
            return keyPair == null ? null
                    : new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair keyPair = keys.get(alias);
            // The device keeps a self-signed X.509 certificate for each generated pair; this
            // certificate is unsigned, and its encoding is only the public key's.
            return keyPair == null ? null : new KeyCertificate(keyPair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The current time on each call; the device returns the time the entry was made.
            return keys.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the store is not written out");
        }

        /**
         * Ignores stream, where the device rejects one that is not null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The certificate that carries a generated public key; it is never encoded or verified. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        private KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("not signed");
        }

        @Override
        public String toString() {
            return "KeyCertificate " + publicKey.getAlgorithm();
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
