// Stand-in for Play services' ConnectionResult; only the constant the app uses.
package com.google.android.gms.common;

/**
 * Result codes of the Play services availability check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
