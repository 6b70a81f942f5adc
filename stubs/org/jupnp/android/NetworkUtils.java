/*
 * Stand-in for the network helpers of the UPnP stack's Android layer (jUPnP has none): the
 * connected network and its kind, from ConnectivityManager.
 */
package org.jupnp.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** The active network if it is connected, else null. */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        // Only the active network is asked here; Cling's Android NetworkUtils, when the active one
        // is not connected, also tries the Wi-Fi, mobile, WiMAX and Ethernet networks in turn.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? networkInfo : null;
    }

    public static boolean isMobile(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return true;
            default:
                return false;
        }
    }

    public static boolean isWimax(NetworkInfo networkInfo) {
        return isType(networkInfo, ConnectivityManager.TYPE_WIMAX);
    }

    public static boolean isWifi(NetworkInfo networkInfo) {
        return isType(networkInfo, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isEthernet(NetworkInfo networkInfo) {
        return isType(networkInfo, ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isBluetooth(NetworkInfo networkInfo) {
        return isType(networkInfo, ConnectivityManager.TYPE_BLUETOOTH);
    }

    public static boolean isVpn(NetworkInfo networkInfo) {
        return isType(networkInfo, ConnectivityManager.TYPE_VPN);
    }

    private static boolean isType(NetworkInfo networkInfo, int type) {
        return networkInfo != null && networkInfo.getType() == type;
    }
}
