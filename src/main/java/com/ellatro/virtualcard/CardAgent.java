/*
 * Minimal agent: install creates an instance and registers it with the connector, and process does
 * nothing with each APDU.
 */
package com.ellatro.virtualcard;

import javacard.framework.APDU;
import javacard.framework.ISOException;

final class CardAgent extends Agent {

    private static final long serialVersionUID = 1L;

    public static void install(CardAgentConnector cardAgentConnector) {

        new CardAgent().register(cardAgentConnector);

    }


    @Override
    public void process(APDU apdu) throws ISOException {}

}
