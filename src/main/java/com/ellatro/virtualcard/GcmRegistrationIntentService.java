/*
 * Fetches a GCM registration token on the IntentService worker thread and hands it to
 * VirtualCardGcmNotificationManager when a virtual card is active. Whether that hand-off succeeded
 * is recorded in the default SharedPreferences under SENT_TOKEN_TO_SERVER.
 */
package com.ellatro.virtualcard;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService{

    private static final String TAG = "GcmRegIntentService";

    public static final String SENT_TOKEN_TO_SERVER =
            "com.ellatro.virtualcard.GcmRegistrationIntentService.SENT_TOKEN_TO_SERVER";

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Locks on the interned TAG string, so concurrent runs in this process fetch and
            // record the token one at a time.
            synchronized(TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.vc_gcm_defaultSenderId),
                        "GCM", null);

                Log.i(TAG, "GCM Registration Token received");

                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER,
                        sendRegistrationToServer(token)).apply();
            }
        } catch (Exception e) {
            // Any failure, including the token fetch, writes false, so a true left over from an
            // earlier run is overwritten.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    /**
     * Returns false without registering when ApduService has no virtual card or setGcmRegId throws
     * IOException; other exceptions propagate to onHandleIntent, which records false.
     */
    private boolean sendRegistrationToServer(String token) {
        try {
            if (ApduService.getVirtualCard() == null)
                return false;

            VirtualCardGcmNotificationManager.setGcmRegId(getApplicationContext(), token);

        } catch (IOException ex) {
            Log.d(TAG, "Failed to send registration to server", ex);
            return false;
        }

        return true;
    }
}
