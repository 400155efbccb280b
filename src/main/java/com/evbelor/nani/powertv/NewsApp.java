/*
 * Publishes the running application in a static field when it is created, and reports whether the
 * device has an active network that is connected.
 */
package com.evbelor.nani.powertv;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application. MainActivity reaches it through instance, set when the app is created.
 */
public class NewsApp extends Application {

    /**
     * Null until onCreate runs.
     */
    public static NewsApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the call gives null, and null counts as unavailable, the same as
        // a network that is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
