/*
 * Stand-in for the SIM Alliance Open Mobile API's SEService (a device, not rebuilt): it connects
 * on its own thread, calls back serviceConnected, and offers one reader with a secure element.
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private volatile boolean connected = false;
    private final Reader reader = new Reader();

    public SEService(Context context, final CallBack listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.serviceConnected(SEService.this);
            }
        }).start();
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        return new Reader[] {reader};
    }

    public void shutdown() {
        connected = false;
    }
}
