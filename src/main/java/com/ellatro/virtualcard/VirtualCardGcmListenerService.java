/*
 * Receives GCM downstream messages, ignoring any whose sender differs from the configured default
 * sender ID or whose data bundle is empty. The "message" value of an accepted message, possibly
 * null, is passed to VirtualCardGcmNotificationManager.sendNotification.
 */
package com.ellatro.virtualcard;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class VirtualCardGcmListenerService extends GcmListenerService {

    private static final String TAG = "VirtualCardGcmListenerS";


    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (!from.equals(getString(R.string.vc_gcm_defaultSenderId)) || data.isEmpty()) {
            return;
        }
        Log.d(TAG, "From: " + from);

        String message = data.getString("message");
        Log.d(TAG, "Message: " + message);
        VirtualCardGcmNotificationManager.sendNotification(getBaseContext(), message);
    }
}
