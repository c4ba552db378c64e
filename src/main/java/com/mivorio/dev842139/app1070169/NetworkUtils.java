/*
 * init stores the application context in a static field. Each check then asks the
 * ConnectivityManager afresh, so the answers follow the current network. With no active network,
 * isOnline and isWifi answer false; isMetered instead takes the platform's isActiveNetworkMetered
 * answer.
 */
package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks without a Context argument. init keeps the application context; until then
 * every check answers false.
 */
final class NetworkUtils
{
    private static Context context;

    static void init(Context context)
    {
        // The application context lives as long as the process, so the static field keeps no
        // Activity that was passed in.
        NetworkUtils.context = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager()
    {
        return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        ConnectivityManager connectivityManager = getConnectivityManager();
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }

    static boolean isOnline()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifi()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isMetered()
    {
        ConnectivityManager connectivityManager = getConnectivityManager();
        return connectivityManager != null && connectivityManager.isActiveNetworkMetered();
    }
}
