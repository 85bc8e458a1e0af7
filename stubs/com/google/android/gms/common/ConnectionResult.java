/*
 * Stand-in for Google Play services' ConnectionResult (the push service is not rebuilt).
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
