/*
 * Runs audio playback as a started service and mirrors its state in one media-style notification,
 * a MediaSessionCompat and local broadcasts. onStartCommand turns notification and app actions
 * into ConfigSingleton calls. The listeners set in bindAudioEvents react to ConfigSingleton's
 * stop, play, error and cut events: they rebuild the notification's three actions, broadcast, and
 * set the session state. A separate looper thread polls the NowPlaying API every 5 s while playing
 * and writes title, artist and artwork into the same shared notification builder. INTENT_START has
 * to arrive first, because it makes the service foreground, starts that thread and binds the
 * listeners.
 */
package com.calteto.m17c2a6e76;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Sent through LocalBroadcastManager so in-process screens can follow the player;
     * BROADCAST_UPDATE follows each successful now-playing refresh by the updater thread.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m17c2a6e76.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m17c2a6e76.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m17c2a6e76.player.broadcast.audio.stop";
    public static final String BROADCAST_UPDATE = "com.calteto.m17c2a6e76.player.broadcast.update";

    /**
     * PLAY, PAUSE, QUIT and START are handled in onStartCommand; ALARM and HISTORY are actions of
     * intents that open MainActivity from the notification's side buttons.
     */
    public static final String INTENT_PLAY = "com.calteto.m17c2a6e76.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m17c2a6e76.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m17c2a6e76.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m17c2a6e76.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m17c2a6e76.player.intent.history";
    public static final String INTENT_START = "com.calteto.m17c2a6e76.player.intent.start";

    public static final String ACTION_MAIN = "com.calteto.m17c2a6e76.player.action.main";

    /**
     * Bitmaps keyed by URL string, so the 5 s updater reuses artwork and the logo instead of
     * downloading them again on every tick.
     */
    private MemoryCache cache = new MemoryCache();

    /**
     * One id for startForeground and every notify call, so each state replaces the same
     * notification rather than adding another.
     */
    private static final int  NOTIFICATION_ID = 1337;
    private NotificationManager notificationManager;
    /**
     * Single builder shared by all notification states; actions are cleared and re-added per
     * state, while title, text and large icon carry over until the updater changes them.
     */
    private NotificationCompat.Builder builder;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    private ConfigSingleton configSingleton;

    /**
     * Updater thread from startUpdaterThread, null until INTENT_START; its interrupt flag is what
     * ends the 5 s loop.
     */
    private Thread thread = null;

    private MediaSessionCompat mSession;
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    @Override
    public void onTaskRemoved(Intent rootIntent) {


        // Removing the task tears down in order: playback, the notification, the updater and
        // receivers, then foreground state and the service itself.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        stopUpdaterAndReceivers();

        stopForeground(true);
        stopSelf();

        ConfigSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);
        // Killing the process also ends the updater, any ReconnectThread and the player; nothing
        // after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * After Quit's stopSelf, or whatever else stops the service: the updater ends and the
     * receivers go.
     */
    @Override
    public void onDestroy() {
        stopUpdaterAndReceivers();
        super.onDestroy();
    }

    /**
     * Ends the updater thread and unregisters both receivers, for onTaskRemoved and onDestroy;
     * after onTaskRemoved, onDestroy finds the receivers gone.
     */
    private void stopUpdaterAndReceivers() {
        if(thread != null) {
            thread.interrupt();
        }
        // unregisterReceiver throws for a receiver that is no longer registered, which happens on
        // the second teardown call; the catch absorbs it.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        this.notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        this.networkStateReceiver = new NetworkStateReceiver();
        this.phoneStateReceiver = new PhoneStateReceiver();
        // These receivers are registered here and unregistered in onTaskRemoved and onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Shared instance that owns the player; every command and listener below acts on it.
        this.configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is reused for every PendingIntent here; they stay apart because their
        // Intents differ in action or target component.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Target of MediaStyle's cancel button; it comes back to onStartCommand as INTENT_QUIT.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0,
                quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmIntentAction = new Intent(this, MainActivity.class);
        alarmIntentAction.setAction(INTENT_ALARM);
        alarmIntentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0,
                alarmIntentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIntentAction = new Intent(this, MainActivity.class);
        historyIntentAction.setAction(INTENT_HISTORY);
        historyIntentAction.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0,
                historyIntentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from API 26; the id has to match the one given to the builder below,
        // and low importance keeps the notification silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("media_playback_channel", "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The session's token is handed to MediaStyle, and the playback states set later are
        // published through it.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);


        // Title and text stay empty until the updater fills them;
        // setShowActionsInCompactView(0,1,2) points at the three actions each state method adds:
        // Alarm, then Play or Pause, then Song History.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);
        super.onCreate();
    }

    private synchronized NotificationCompat.Builder getPlayNotification() {
        // Stopped state: the middle button sends INTENT_PLAY back to this service. Used for the
        // first foreground notification and after a stop or a connection error.
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, intent, 0);
        // Clearing first keeps the shared builder at exactly three actions; without it every state
        // change would append three more.
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, intent, 0);
        builder.mActions.clear();

        // Same actions as the stopped state, so the middle button still offers Play; only the bold
        // Buffering... info differs.
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    private synchronized NotificationCompat.Builder getPauseNotification() {

        Intent intent = new Intent(this, PlayerService.class);
        // The middle action here sends INTENT_PAUSE, whose branch in onStartCommand calls
        // stopMedia; the variable keeps the name playPendingIntent.
        intent.setAction(INTENT_PAUSE);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, intent, 0);
        builder.mActions.clear();


        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");

    }

    private NotificationCompat.Builder getUpdatedNotification(String title, String description, Bitmap b) {
        // Sets only the now-playing fields; the action list and content info stay as the last
        // state left them. Its only caller is updateNowPlaying.
        return builder
                .setContentTitle(title)
                .setContentText(description)
                .setLargeIcon(b);
    }
    
    private synchronized void updateNowPlaying(String title, String description, Bitmap b) {
        // Called from the updater thread; it locks the service like the three state methods, so
        // its build does not overlap their action rebuild.
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, description, b).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart can deliver a null intent, and then nothing is dispatched.
        // Otherwise the base context goes to ConfigSingleton before any branch runs.
        if (intent != null && intent.getAction() != null) {

            configSingleton.setParentContext(getBaseContext());
            if (intent.getAction().equals(INTENT_START)) {
                // Goes foreground with the stopped-state notification, then starts the 5 s updater
                // and binds the player listeners; each INTENT_START does all three again.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }
            if(intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder bufferingStateBuilder = new PlaybackState.Builder();
                // Buffering is announced before startMedia so screens and the session show it at
                // once; the Pause notification comes later from the onPlay listener.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(bufferingStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification()
                        .build());
            }
            if(intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }
            if(intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // stopForeground(true) removes the notification; stopSelf then leads to onDestroy,
                // which ends the updater and the receivers.
                stopForeground(true);
                stopSelf();
            }
        }
        // Asks the system to recreate the service after it is killed; the null-intent check above
        // covers that restart.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding returns no interface.
        return null;
    }

    private void bindAudioEvents() {
        // Keeps the notification, broadcasts and media session in step with player events
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        // One PlaybackState.Builder is reused by the stop and play listeners; each state is
        // published with position 0 and speed 0.
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops foreground status but leaves the Play notification
                // showing, so playback can be started again from it.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {

                notificationManager.notify(NOTIFICATION_ID,
                        getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {

                // A connection error resets the notification and foreground state like a stop, but
                // sends no broadcast and leaves the session state unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // A cut is shown to screens as buffering while a new ReconnectThread retries on
                // its own looper; every cut event starts another such thread.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                ReconnectThread r = new ReconnectThread(configSingleton);
                r.start();
            }
        });
    }

    private void startUpdaterThread() {

        this.thread  = new Thread() {
            @Override
            public void run() {
                // The thread gets its own Looper so the Handler below posts to it; the API fetch
                // and bitmap downloads therefore run off the main thread.
                Looper.prepare();

                final Handler h = new Handler();

                // First tick after 5000 ms, and each tick reposts itself; the loop ends only at a
                // tick that sees the thread interrupted, so up to 5 s after interrupt.
                h.postDelayed(new Runnable() {
                    public void run() {
                        // A tick already queued when the thread is interrupted must not post the
                        // notification again.
                        if(thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // While playing, each tick fetches the current track; a null response
                        // skips the update but still reschedules.
                        if(configSingleton.isPlaying) {
                            JSONObject nowPlaying = APIManager.getDataFromServer("NowPlaying");
                            if (nowPlaying != null) {
                                try {
                                    JSONObject current = nowPlaying.getJSONObject("current_track");

                                    String title;
                                    String artist;
                                    // Titles of the form artist - title are split on the first two
                                    // parts: "A - B" gives artist "A", title "B"; "A - B - C" also
                                    // gives "A" and "B". Without the separator the whole string is
                                    // the title and artist is empty.
                                    if (!current.getString("title").contains(" - ")) {
                                        title = current.getString("title");
                                        artist = "";

                                    } else {
                                        String[] s = current.getString("title").split(" - ", -1);
                                        title = s[1];
                                        artist = s[0];
                                    }
                                    // Track artwork is used only when live and ConfigSingleton's
                                    // artwork setting is set and not "none"; in every other case
                                    // the logo image is shown.
                                    if (configSingleton.getLive()) {

                                        if(configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                            updateNowPlaying(title, artist, getBitmapFromURL(current.getString("artwork_url_large")));
                                        } else {
                                            updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                        }
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    // Sent only after the notification has been updated, so
                                    // listeners see the new track.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    // A malformed response skips this update; the check below
                                    // still reschedules the next tick.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While not playing, each tick clears title and text and shows the
                            // logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // Interrupting the thread stops further rescheduling and ends it.
                        if(!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        this.thread.start();
    }

    private Bitmap getBitmapFromURL(String link) {
        try {
            // A cache hit returns at once, with no network request.
            Bitmap b = cache.get(link);
            if(b != null) {
                return b;
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setDoInput(true);
            connection.connect();
            // decodeStream returns null when the data is not an image; that null is what gets
            // cached and returned.
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();
            cache.put(link, myBitmap);
            return myBitmap;

        } catch (IOException e) {
            // Any I/O failure, a malformed link included, returns null, and the notification then
            // shows no large icon.
            e.printStackTrace();
            return null;
        }
    }
}
