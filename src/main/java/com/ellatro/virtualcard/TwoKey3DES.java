/*
 * Encrypts and decrypts byte arrays with two-key triple DES, done as three single-DES CBC passes,
 * each over the whole buffer from an all-zero IV. encrypt pads the data before the passes, and
 * decrypt strips the padding after them.
 */
package com.ellatro.virtualcard;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Two-key triple DES built from single DES operations: encrypt with the first key,
// decrypt with the second key, then encrypt again with the first key.
class TwoKey3DES {

    /**
     * doFinal returns a cipher to its initialized state, so every pass starts again from this zero
     * IV.
     */
    private final static IvParameterSpec iv = new IvParameterSpec(new byte[8]);


    private final SecretKeySpec key1;
    private final SecretKeySpec key2;

    /**
     * Both keys must be exactly 8 bytes.
     */
    TwoKey3DES(byte[] key1, byte[] key2) throws InvalidKeyException {
        if (key1.length != 8 || key2.length != 8) {
            throw new InvalidKeyException();
        }
        this.key1 = new SecretKeySpec(key1, "DES");
        this.key2 = new SecretKeySpec(key2, "DES");
    }

    /**
     * Each hex string needs 16 digits to pass the length check.
     */
    TwoKey3DES(String key1InHex, String key2InHex) throws InvalidKeyException {
        this(Utils.hexToByteArray(key1InHex), Utils.hexToByteArray(key2InHex));
    }

    byte[] encrypt(byte[] clearBytes) {
        try {
            Cipher c1 = Cipher.getInstance("DES/CBC/NoPadding");
            c1.init(Cipher.ENCRYPT_MODE, key1, iv);
            Cipher c2 = Cipher.getInstance("DES/CBC/NoPadding");
            c2.init(Cipher.DECRYPT_MODE, key2, iv);
            // c1 serves both the first and the third pass.
            return c1.doFinal(c2.doFinal(c1.doFinal(addPadding(clearBytes))));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("INTERNAL ERROR: UNREACHABLE CODE EXECUTED", e);
        }
    }

    byte[] decrypt(byte[] cipherBytes) {
        try {
            Cipher c1 = Cipher.getInstance("DES/CBC/NoPadding");
            c1.init(Cipher.DECRYPT_MODE, key1, iv);
            Cipher c2 = Cipher.getInstance("DES/CBC/NoPadding");
            c2.init(Cipher.ENCRYPT_MODE, key2, iv);
            // Input whose length is not a multiple of 8 fails in doFinal and comes out as the
            // RuntimeException.
            return removePadding(c1.doFinal(c2.doFinal(c1.doFinal(cipherBytes))));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("INTERNAL ERROR: UNREACHABLE CODE EXECUTED", e);
        }

    }

    private byte[] addPadding(byte[] notPadded) {
        byte[] paddedBytes;
        int oldLength = notPadded.length;
        // Always adds 1 to 8 bytes: 5 bytes become 8, and 8 bytes become 16.
        int paddedLength = oldLength + (8 - (oldLength % 8));
        paddedBytes = Arrays.copyOf(notPadded, paddedLength);
        paddedBytes[oldLength] = (byte) 0xff;
        return paddedBytes;
    }

    private byte[] removePadding(byte[] padded) {
        int offset = padded.length;
        // For 41 FF 00 00 the loop stops at 2 and 41 is returned; with no FF marker the result is
        // empty.
        while (offset>0 && padded[offset-1] == (byte)0)
            offset--;
        if (offset>0 && padded[offset-1] == (byte)0xff)
            return Arrays.copyOf(padded, offset - 1);
        else
            return new byte[0];
    }

}
