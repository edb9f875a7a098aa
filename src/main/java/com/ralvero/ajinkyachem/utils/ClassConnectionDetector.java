/*
 * Reports whether the device has a connected network, asking the system ConnectivityManager again
 * on every call.
 */
package com.ralvero.ajinkyachem.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ClassConnectionDetector {

    private final Context context;

    public ClassConnectionDetector(Context context) {
        this.context = context;
    }

    /** True when the system reports an active network that is connected. */
    public boolean isConnectingToInternet() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline, so the method returns
        // false instead of failing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
