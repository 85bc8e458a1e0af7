/*
 * Checks that a card whose details carry a behavior gets the built-in CardAgent rather than a jar
 * agent, and that a second VirtualCard for the same card loads with that agent again. The agent is
 * read out of private fields with reflection, through the card's connection and its agent
 * connector.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BehaviorCardTest extends CardServerTestBase {

    @Test
    public void cardWithBehaviorGetsTheBuiltInAgent() throws Exception {
        VirtualCard card = load(BEHAVIOR_CARD);
        // cardConnection and instance are private fields; renaming either breaks this test at run
        // time, not at compile time.
        CardConnection connection = ReflectionHelpers.getField(card, "cardConnection");
        Agent agent = ReflectionHelpers.getField(connection.getCardAgentConnector(), "instance");
        assertTrue(agent instanceof CardAgent);
        assertEquals("A0000000041010", agent.getAgentBehavior().getString("aid"));
        assertEquals("card-token-0001", card.getVirtualCardAccessToken());
    }

    @Test
    public void cardWithBehaviorLoadsAgainFromItsSavedAgent() throws Exception {
        load(BEHAVIOR_CARD);
        // A new VirtualCard is built for the card that is already loaded, and its load still ends
        // with CARD_CREATION_COMPLETED.
        VirtualCard card = builder(BEHAVIOR_CARD).build();
        card.load();
        assertTrue(awaitCreated(card).contains(VirtualCardMessaging.CARD_CREATION_COMPLETED));
        CardConnection connection = ReflectionHelpers.getField(card, "cardConnection");
        Agent agent = ReflectionHelpers.getField(connection.getCardAgentConnector(), "instance");
        assertTrue(agent instanceof CardAgent);
        assertEquals("A0000000041010", agent.getAgentBehavior().getString("aid"));
    }
}
