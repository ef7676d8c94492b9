/*
 * Tells whether the Wi-Fi or mobile network is connected by asking ConnectivityManager for that
 * network type's NetworkInfo.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state of the host, as getConnectionStatus reports it to the terminal.
 */
public class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(type);
        // A network type the device lacks gives null info, which is reported as not connected.
        return info != null && info.isConnected();
    }
}
