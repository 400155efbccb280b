/*
 * Forwards each broadcast it receives to one registered callback, and ignores broadcasts while no
 * callback is set.
 */
package com.evbelor.nani.powertv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Only one callback is held; a later setter call replaces the earlier one.
     */
    private OnReceiveCallback onReceiveCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onReceiveCallback != null) {
            onReceiveCallback.networkChangeReceive(intent);
        }
    }

    public void setOnReceiveCallback(OnReceiveCallback onReceiveCallback) {
        this.onReceiveCallback = onReceiveCallback;
    }

    public interface OnReceiveCallback {
        void networkChangeReceive(Intent intent);
    }
}
