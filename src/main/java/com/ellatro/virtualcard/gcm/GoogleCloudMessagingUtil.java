package com.ellatro.virtualcard.gcm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ellatro.virtualcard.GcmRegistrationIntentService;

/**
 * Starts GCM registration for an activity, skipping it when Google Play Services is unavailable or
 * the token was already sent.
 */
public class GoogleCloudMessagingUtil {

    private static final String TAG = "GoogleCloudMessagingUtl";

    /** Request code passed to the Google Play Services error dialog */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Start the Service that registers with Google Cloud Messaging service,
     * unless the registration token has already been sent to the server.
     * @param activity - activity used to start the service and to show
     *                      Google Play Services error dialogs
     */
    public static void startGcmRegistration(Activity activity){
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(activity.getApplicationContext());
        // A missing key reads as false, so a fresh install always attempts registration.
        boolean sentToken = preferences.getBoolean("com.ellatro.virtualcard.GcmRegistrationIntentService.SENT_TOKEN_TO_SERVER", false);
        // The Play Services check runs first and may show a dialog or finish the activity even
        // when the token was already sent.
        if (GoogleCloudMessagingUtil.checkPlayServices(activity) && !sentToken) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(activity, GcmRegistrationIntentService.class);
            activity.startService(intent);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     *
     * Returns true if device is supported, and false if device is not or 
     *  it is a recoverable error
     */
    private static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog lets the user resolve the problem; registration is not started now
                // and waits for a later call.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // device does not support google cloud messaging,
                //  shut activity down
                activity.finish();
            }
            // Both recoverable and unsupported devices return false, so the caller never starts
            // the service in either case.
            return false;
        }
        return true;
    }

}
