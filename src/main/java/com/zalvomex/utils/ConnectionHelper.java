/*
 * Keeps the app's server lists in static fields and reports whether a network is up.
 */
package com.zalvomex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvomex.domain.reseller.Server;

import java.util.List;

public class ConnectionHelper {

    /**
     * The stored servers of each type, inactive ones included, in stored order. Read when the
     * class loads and replaced by SharedPreferencesHelper.putServers, so never null.
     */
    public static List<Server> coreServers = SharedPreferencesHelper.getCoreServers();
    /**
     * Both lists are filled when the class initialises, so SharedPreferencesHelper must be
     * readable the first time this class is used.
     */
    public static List<Server> loadbalancerServers = SharedPreferencesHelper.getLoadbalancerServers();

    /**
     * Reads the current network state only, so it does not block.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null info and so false; a network that is present but not
        // connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
