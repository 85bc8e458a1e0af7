/*
 * Tests the stored default credentials and the fast-load checks. Stored credentials come back
 * after the in-memory cache is dropped and are gone after delete, store rejects a partial set, and
 * a card built without credentials loads with the stored ones. The fast-load answers depend on
 * whether a card details file exists and on the card's encrypt preference, plus the token secret
 * when that mode is chosen.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DefaultCredentialsTest extends CardServerTestBase {

    // drops the process-wide cache, as a new process starts without it
    private static void forgetCache() {
        // These field names must match DefaultCredentials' private statics exactly, since the
        // reflection helper looks them up by name at run time.
        for (String field : new String[] {"defaultConsumerKey", "defaultConsumerSecret", "defaultAccessToken", "defaultTokenSecret", "defaultHardwareId"}) {
            ReflectionHelpers.setStaticField(DefaultCredentials.class, field, null);
        }
    }

    @Test
    public void credentialsAreStoredEncryptedReadBackAndDeleted() throws Exception {
        storeDefaults();
        String stored = context.getSharedPreferences("com.ellatro.virtualcard.DefaultCredentials", 0).getString("accessToken", null);
        // The stored value differs from plain Base64 of the token, so the token is not kept as
        // bare Base64.
        assertNotEquals(android.util.Base64.encodeToString(TOKEN.getBytes(), android.util.Base64.DEFAULT), stored);
        // With the cache dropped, each getter below must read and decode the stored preferences.
        forgetCache();
        assertEquals(TOKEN, DefaultCredentials.getAccessToken(context));
        assertEquals(TOKEN_SECRET, DefaultCredentials.getTokenSecret(context));
        assertEquals(CONSUMER_KEY, DefaultCredentials.getConsumerKey(context));
        assertEquals(CONSUMER_SECRET, DefaultCredentials.getConsumerSecret(context));
        assertEquals(DEVICE, DefaultCredentials.getHardwareId(context));

        DefaultCredentials.delete(context);
        assertNull(DefaultCredentials.getAccessToken(context));
        assertNull(DefaultCredentials.getHardwareId(context));
    }

    @Test(expected = RuntimeException.class)
    public void storeNeedsAllFourCredentials() throws Exception {
        // Only the access token is set, and store throws a RuntimeException.
        DefaultCredentials.getSetter().walletAccessToken(TOKEN).store(context);
    }

    @Test
    public void cardBuiltWithoutCredentialsLoadsWithTheStoredOnes() throws Exception {
        storeDefaults();
        forgetCache();
        // No credentials are given to the builder, so the load depends wholly on storeDefaults.
        VirtualCard card = VirtualCardBuilder.cardId(AGENT_CARD).context(context).virtualCardMessaging(messaging).build();
        card.load();
        awaitCreated(card);
        assertEquals("5412750000000002", card.getVirtualCardNumber());
    }

    /**
     * Only the file's existence and the encrypt mode matter to the checks, so one byte of content
     * is enough.
     */
    private void storedDetails(int encrypt) throws IOException {
        Utils.saveFile("card-x_cardDetails", new byte[] {1}, context);
        context.getSharedPreferences("com.ellatro.virtualcard.card-x", Context.MODE_PRIVATE).edit().putInt("encrypt", encrypt).commit();
    }

    @Test
    public void fastLoadNeedsStoredDetailsAndTheirKey() throws Exception {
        // With no details file, a fast load is impossible, and isRequiredForFastLoad still answers
        // true.
        assertTrue(DefaultCredentials.isRequiredForFastLoad(context, "card-x"));
        assertEquals(DefaultCredentials.FAST_LOAD_NOT_POSSIBLE, DefaultCredentials.whichAreRequiredForFastLoad(context, "card-x"));

        storedDetails(Agent.NO_ENCRYPTION);
        assertFalse(DefaultCredentials.isRequiredForFastLoad(context, "card-x"));
        assertEquals(DefaultCredentials.NONE, DefaultCredentials.whichAreRequiredForFastLoad(context, "card-x"));

        // Modes are bit flags combined with OR; key store encryption together with SE storage
        // needs no credentials.
        storedDetails(Agent.ENCRYPT_WITH_ANDROID_KEY_STORE_KEY | Agent.STORE_IN_SE);
        assertFalse(DefaultCredentials.isRequiredForFastLoad(context, "card-x"));
        assertEquals(DefaultCredentials.NONE, DefaultCredentials.whichAreRequiredForFastLoad(context, "card-x"));

        // Details encrypted with the token secret need TOKEN_SECRET until storeDefaults stores
        // one, after which the answer is NONE.
        storedDetails(Agent.ENCRYPT_WITH_TOKEN_SECRET);
        assertTrue(DefaultCredentials.isRequiredForFastLoad(context, "card-x"));
        assertEquals(DefaultCredentials.TOKEN_SECRET, DefaultCredentials.whichAreRequiredForFastLoad(context, "card-x"));

        storeDefaults();
        assertFalse(DefaultCredentials.isRequiredForFastLoad(context, "card-x"));
        assertEquals(DefaultCredentials.NONE, DefaultCredentials.whichAreRequiredForFastLoad(context, "card-x"));
    }
}
