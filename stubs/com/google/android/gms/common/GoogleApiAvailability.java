// Stand-in for Play services' GoogleApiAvailability; names as the app's code uses them.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Tells whether the push services can be used. The stand-in push services are always there.
 */
public class GoogleApiAvailability {
    private static GoogleApiAvailability instance;

    public static synchronized GoogleApiAvailability getInstance() {
        if (instance == null) {
            instance = new GoogleApiAvailability();
        }
        return instance;
    }

    /** Always {@link ConnectionResult#SUCCESS}. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed here, whereas Play services checks the device and can return other codes.
        return ConnectionResult.SUCCESS;
    }

    /** No error here can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        // Fixed false, whereas the library treats several missing or outdated service codes as
        // resolvable.
        return false;
    }

    /** A plain dialog naming the error. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
