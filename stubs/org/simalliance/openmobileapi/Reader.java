/*
 * Stand-in for the SIM Alliance Open Mobile API's Reader (a device, not rebuilt): its secure
 * element is always present.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader {

    Reader() {
    }

    public boolean isSecureElementPresent() {
        return true;
    }

    public Session openSession() throws IOException {
        return new Session();
    }
}
