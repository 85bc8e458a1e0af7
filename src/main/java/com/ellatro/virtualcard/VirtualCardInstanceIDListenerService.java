/*
 * Reacts to an instance-ID token refresh by logging it and starting GcmRegistrationIntentService
 * with a plain intent.
 */
package com.ellatro.virtualcard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class VirtualCardInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "VirtualCardMyInstIDLS";
    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "onTokenRefresh");
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
