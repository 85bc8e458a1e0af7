/*
 * Loads the agent card, gives it local agent data and makes it ApduService's card, then checks
 * that VirtualCard.clearVirtualCard undoes all of it. Afterwards the card is no longer loaded
 * anywhere, its three files are gone, its stored encrypt preference reads 0, and the old
 * VirtualCard object throws CARD_HAS_NOT_BEEN_LOADED.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;

public class ClearVirtualCardTest extends CardServerTestBase {

    @Test
    public void clearUnloadsTheCardAndRemovesItsStoredData() throws Exception {
        VirtualCard card = load(AGENT_CARD);
        // Saving with the key store mode makes the _agentData file exist, so the clear has all
        // three files to remove.
        TestAgent.created.saveStateLocal(Agent.ENCRYPT_WITH_ANDROID_KEY_STORE_KEY);
        ApduService.setVirtualCard(card);
        assertTrue(Utils.fileExists(AGENT_CARD + "_cardDetails", context));
        assertTrue(Utils.fileExists(AGENT_CARD + "_agent", context));
        assertTrue(Utils.fileExists(AGENT_CARD + "_agentData", context));

        VirtualCard.clearVirtualCard(AGENT_CARD, context);

        assertNull(VirtualCard.getLoadedVirtualCard(AGENT_CARD));
        assertNull(ApduService.getVirtualCard());
        assertFalse(Utils.fileExists(AGENT_CARD + "_cardDetails", context));
        assertFalse(Utils.fileExists(AGENT_CARD + "_agent", context));
        assertFalse(Utils.fileExists(AGENT_CARD + "_agentData", context));
        // The default of -1 would show a missing key, so expecting 0 means the preference is
        // written as 0 rather than removed.
        assertEquals(0, context.getSharedPreferences("com.ellatro.virtualcard." + AGENT_CARD, Context.MODE_PRIVATE).getInt("encrypt", -1));
        try {
            card.getVirtualCardNumber();
            fail("still loaded");
        } catch (RuntimeException e) {
            assertEquals("CARD_HAS_NOT_BEEN_LOADED", e.getMessage());
        }
    }
}
