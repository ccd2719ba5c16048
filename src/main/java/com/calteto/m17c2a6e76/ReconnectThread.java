package com.calteto.m17c2a6e76;

import android.os.Handler;
import android.os.Looper;

/**
 * Retries on its own Looper every 5 s: five reconnectMedia calls, at 5 to 25 s. At 30 s, if
 * playback is still down, it stops playback. Once it stops retrying, its Looper quits and the
 * thread ends.
 */
public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();

        // This is an array so the anonymous Runnable can increment it.
        final int[] timesTried = {0};

        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }
                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                if(!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();

                    h.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
