/*
 * Static connectivity helpers: isOnline queries the system ConnectivityManager on every call,
 * while getNetworkType returns a static string set to UNKNOWN when the class loads.
 */
package com.renlenex.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static String networkType = "UNKNOWN";

    static {
        initialize();
    }


    public static boolean isOnline(Context context) {
        return hasActiveConnection(context);
    }

    public static String getNetworkType() {
        return networkType;
    }


    public static boolean hasActiveConnection(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // All three checks must pass; a null context, a missing service or no active
                // network makes the method return false.
                return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
            }
        }
        return false;
    }

    public static void initialize() {
    }

}
