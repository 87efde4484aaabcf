/*
 * Answers whether the device is online, using the system ConnectivityManager and nothing else.
 */
package com.obnoria.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    // True when the active network is connected
    public static final boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // No active network gives false rather than throwing, and a network that is active but not
        // connected also counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
