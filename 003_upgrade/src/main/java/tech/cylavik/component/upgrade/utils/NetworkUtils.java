/*
 * Opens HTTP connections to a URL and reports whether the device has a connected active network.
 */
package tech.cylavik.component.upgrade.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具类
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * 打开到url的连接
     */
    public static HttpURLConnection setupNetwork(Context context, String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network are both reported as no
        // network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
