package com.talveno.fntmace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers questions about the network through the system's ConnectivityManager. init is called
 * once where the app starts, so that callers without a context can ask.
 */
public final class ConnectivityUtil {

    private static volatile Context appContext;

    private ConnectivityUtil() {
    }

    /**
     * Keeps the application context of the given context, never an activity.
     */
    public static void init(Context context) {
        if (context == null)
            return;
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /**
     * True when a network is connected. Before init nothing can be asked, and this gives true, so
     * a download is tried and reports its own error.
     */
    public static boolean isAvailable() {
        if (appContext == null)
            return true;
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi. Before init this gives false.
     */
    public static boolean isWifiConnected() {
        if (appContext == null)
            return false;
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
