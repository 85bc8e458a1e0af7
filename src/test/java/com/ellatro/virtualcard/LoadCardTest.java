/*
 * Loads a card from the test card server and checks the result. On success, TestAgent has been
 * downloaded and created, and the card's number, type, expiry date, token and hash are filled in.
 * On failure, each missing or wrong credential, device, card id or agent hash gives its own error
 * message.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class LoadCardTest extends CardServerTestBase {

    @Test
    public void loadDownloadsTheAgentAndCreatesIt() throws Exception {
        VirtualCard card = builder(AGENT_CARD).build();
        card.load();
        // awaitCreated returns the messaging codes the card posted while loading, and
        // CARD_CREATION_STARTED has to be among them.
        List<Short> codes = awaitCreated(card);
        assertTrue(codes.contains(VirtualCardMessaging.CARD_CREATION_STARTED));

        assertEquals("5412750000000002", card.getVirtualCardNumber());
        assertEquals("Ellatro", card.getVirtualCardType());
        assertEquals("12/30", card.getVirtualCardExpDate());
        assertEquals("card-token-0001", card.getVirtualCardAccessToken());
        // Only the hash's length of 32 characters is checked, not its value.
        assertEquals(32, card.getVirtualCardAgentHash().length());
        // TestAgent.create stores getCardId() here and sets created, so this shows create ran for
        // this card.
        assertEquals(AGENT_CARD, TestAgent.created.cardIdAtCreate);
        assertSame(card, VirtualCard.getLoadedVirtualCard(AGENT_CARD));
        // TestAgent.create calls allowNfcTransactions, which is why this flag is true after the
        // load.
        assertTrue(card.getAllowNfcTransactions());
    }

    /**
     * Returns the message of whatever IOException or RuntimeException build or load throws; if the
     * load succeeds, fail throws an AssertionError, so the final return is never reached.
     */
    private String loadError(VirtualCardBuilder.IBuild builder) {
        try {
            builder.build().load();
        } catch (IOException | RuntimeException e) {
            return e.getMessage();
        }
        fail("loaded");
        return null;
    }

    @Test
    public void loadErrors() {
        // This builder is made without a wallet access token, so load reports
        // AUTH_CREDENTIAL_REQUIRED.
        assertEquals("AUTH_CREDENTIAL_REQUIRED", loadError(VirtualCardBuilder.cardId(AGENT_CARD)
                .context(context).virtualCardMessaging(messaging).deviceHardwareId(DEVICE)));
        assertEquals("BAD_CREDENTIAL", loadError(builder(AGENT_CARD).walletAccessToken("wrong-token")));
        assertEquals("BAD_DEVICE", loadError(builder(AGENT_CARD).deviceHardwareId("unknown-device")));
        assertEquals("NO_CARD", loadError(builder("card-unknown")));
        assertEquals("BAD_HASH", loadError(builder(AGENT_CARD).cardAgentCodeHash("00000000000000000000000000000000")));
    }
}
