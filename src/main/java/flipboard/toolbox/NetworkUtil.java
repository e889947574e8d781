/*
 * Looks up the active network through the system ConnectivityManager and classifies it. Callers
 * fetch the NetworkInfo once with getNetworkInfo and pass it to isWifi or isMobile, both of which
 * accept null to mean offline.
 */
package flipboard.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The kind of the active network connection. */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** The active network, or null when offline. */
    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(Context context) {
        // getSystemService may return null, and that case is reported as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True only for a network that is both connected and of the Wi-Fi type; a network that is
     * still connecting counts as neither Wi-Fi nor mobile.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifi(NetworkInfo info) {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMobile(NetworkInfo info) {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
