// Stand-in for Google Play services' ConnectionResult (see GoogleApiClient): what blockingConnect returns.
package com.google.android.gms.common;

/**
 * Holds no status, unlike the real one with isSuccess().
 */
public class ConnectionResult {
}
