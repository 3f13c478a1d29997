/*
 * Answers one connectivity question from ConnectivityManager's active network, keeping no state.
 */
package com.lantatra.dlc.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus {
    /**
     * Whether the active network is a connected Wi-Fi one.
     */
    public static boolean isWifiEnabled(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives false rather than an exception.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected();
    }
}
