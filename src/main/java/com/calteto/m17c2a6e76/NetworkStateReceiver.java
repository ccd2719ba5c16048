/*
 * Reconnects only when the active network is connected, isPlaying is still true and the player
 * makes no sound, which is the state a cut stream leaves; after a pause isPlaying is false, so
 * nothing happens.
 */
package com.calteto.m17c2a6e76;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the network comes back while playback is wanted but silent.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (network != null && network.isConnected() && config.isPlaying && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
