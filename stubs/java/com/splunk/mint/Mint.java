// Stand-in for Splunk MINT (crash reporting): writes to the Android log instead of a server.
package com.splunk.mint;

import android.util.Log;

public class Mint {

    private static final String TAG = "Mint";

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.i(TAG, "user: " + userIdentifier);
    }

    public static void logException(Exception exception) {
        Log.e(TAG, "exception", exception);
    }
}
