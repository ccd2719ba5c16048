/*
 * Keeps one process-wide object that reads the station settings from resources, owns the single
 * MediaPlayer of the stream and the sleep timer, and passes the player's prepared, error and
 * completion events to whichever listener was last set for each. setParentContext has to run
 * before startMedia, because the stream URL stays null until then. startMedia builds the player
 * once and afterwards reuses it through reset; stopMedia resets it and clears isPlaying; forceStop
 * releases it, so the next start builds a new one. isPlaying turns true only in onPrepared and
 * false only in onError and stopMedia, so a completion leaves it set.
 */
package com.calteto.m17c2a6e76;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds the station settings (the app's resource values), the one MediaPlayer of the stream and
 * the sleep timer. PlayerService hears of the player's events through the four listeners.
 */
public class ConfigSingleton implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Created lazily by getInstance; resetInstance clears it so the next call builds a fresh
     * object with no player, listeners or timer.
     */
    private static ConfigSingleton instance;

    // Playback is wanted and has sounded; a cut stream keeps it true while it reconnects.
    public boolean isPlaying = false;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * The elapsed-realtime instant at which the timer runs out, kept so the remaining time can be
     * read at any moment; cancelling leaves it at its last value.
     */
    private long countDownEnd;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener { void onStop(); }
    public interface OnPlayMediaListener { void onPlay(); }
    public interface OnConnectionErrorListener { void onError(); }
    public interface OnAudioCutListener { void onCompletion(); }

    /**
     * Synchronized so two threads calling it first at the same moment cannot build two instances.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Only the reference is cleared; the old instance's player and timer are left as they are.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        Resources res = context.getResources();
        streamUrl = res.getString(R.string.stream_url);
        apiUrl = res.getString(R.string.api_url);
        logoImage = res.getString(R.string.logo_url);
        artwork = res.getString(R.string.artwork);
        live = res.getBoolean(R.bool.live);
    }

    public String getApiUrl() { return apiUrl; }
    public String getLogoImage() { return logoImage; }
    public String getArtwork() { return artwork; }
    public boolean getLive() { return live; }
    public boolean getIsMusicPlaying() { return isPlaying; }

    /**
     * False when no player exists, as before the first start or after forceStop; unlike isPlaying
     * it tells whether sound is coming out right now.
     */
    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** Opens the stream again on a fresh prepare; isPlaying stays as it is. */
    public void reconnectMedia() {
        startMedia();
    }

    /**
     * Synchronized with stopMedia and forceStop so the player is not reset or released while this
     * sets its source. The first call registers this object for all three events; later calls
     * reset the existing player back to idle, which setDataSource needs. prepareAsync returns at
     * once, and onPrepared or onError follows later.
     */
    public synchronized void startMedia() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException from setDataSource takes the same path as an error the player
            // reports, so listeners see a single failure route.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * The player is kept for reuse and only reset; the stop listener fires even when no player was
     * ever made.
     */
    public synchronized void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /** Gives up on the stream: the player is released and dropped. */
    public synchronized void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sound starts as soon as preparation ends, and only here does isPlaying turn true, so a
        // stream that never prepares never counts as playing.
        mp.start();
        isPlaying = true;
        if (onPlayMediaListener != null) {
            onPlayMediaListener.onPlay();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPlaying = false;
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
        // Returning true marks the error as handled, so the player does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // isPlaying is deliberately left true, so the listener can treat the end of data as a cut
        // and reconnect.
        if (onAudioCutListener != null) {
            onAudioCutListener.onCompletion();
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) { onStopMediaListener = listener; }
    public void setOnPlayMediaListener(OnPlayMediaListener listener) { onPlayMediaListener = listener; }
    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) { onConnectionErrorListener = listener; }
    public void setOnAudioCutListener(OnAudioCutListener listener) { onAudioCutListener = listener; }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Clamped at zero once the end has passed. Example: end at 100000 and now 97000 gives
        // 3000.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    /**
     * Does nothing when no timer runs; otherwise the timer is cancelled and dropped, so
     * getCountDownTimer returns null.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /** Starts the one sleep timer; when it runs out, PlayerService is told to pause. */
    public void setCountDownTimer(long millis, final Context context) {
        // A running timer is cancelled first, so only one can ever fire.
        cancelCountDownTimer();
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every second, but onTick does nothing; the remaining time is read from
        // countDownEnd instead.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before the intent is sent, so getCountDownTimer reports no timer once it
                // has fired.
                countDownTimer = null;
                // The pause goes to the service as an intent instead of a direct stopMedia call,
                // so it takes the same path as the Pause button.
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }
}
