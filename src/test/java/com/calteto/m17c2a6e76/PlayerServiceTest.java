/*
 * Runs PlayerService with the real ConfigSingleton and receivers against the shadow media player,
 * which plays STREAM with the duration and preparation delay given to addMediaInfo. setUp resets
 * the singleton, records the three local broadcasts, creates the service and sends START, so every
 * test begins from the stopped foreground notification. Tests read notification 1337's action
 * titles and info text, the media session state by reflection, and the two flags of the singleton:
 * isPlaying for wanted playback and getMediaPlayerPlaying for sound. runFor moves time by mixing
 * looper clock with real sleeps, so the service's own threads keep up.
 */
package com.calteto.m17c2a6e76;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback jobs through PlayerService and ConfigSingleton as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Media info applies only to this exact source, so it has to equal the app's stream_url
     * setting.
     */
    static final DataSource STREAM = DataSource.toDataSource("http://localhost:8017/stream.mp3");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private PlayerService service;

    @Before
    public void setUp() {
        ConfigSingleton.resetInstance();
        // A 60000 ms stream that takes 500 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60000, 500));
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY, PlayerService.BROADCAST_AUDIO_STOP));
        // setupService creates the service, but Robolectric delivers no start intents, so send
        // calls onStartCommand by hand.
        service = Robolectric.setupService(PlayerService.class);
        send(PlayerService.INTENT_START);
    }

    static android.content.IntentFilter filter(String... actions) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    private void send(String action) {
        // The start id is always 1.
        service.onStartCommand(new Intent(app, PlayerService.class).setAction(action), 0, 1);
    }

    /** Runs the clock on, a second at a time, giving the service's own threads time to follow. */
    private void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Each second: advance the clock 1 s, sleep 100 ms real time for other threads, then
            // idle to run whatever they posted.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    private String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification().actions) {
            titles.append(action.title).append(' ');
        }
        // The info text is the status word; String.valueOf prints "null" if it is absent.
        return titles + String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    private int sessionState() {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        PlaybackStateCompat state = session.getController().getPlaybackState();
        // -1 stands for a session that has no playback state set yet.
        return state == null ? -1 : state.getState();
    }

    private void playUntilSounding() throws InterruptedException {
        send(PlayerService.INTENT_PLAY);
        runFor(1);
        // One second is more than the 500 ms preparation, so the player has to be sounding by now.
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void startShowsStoppedNotificationInForeground() {
        // Action titles Alarm, Play and Song History, followed by the info text Stopped.
        assertEquals("Alarm Play Song History Stopped", actions());
        assertEquals(notification(), shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playBuffersThenPlaysAndPauseStops() throws InterruptedException {
        send(PlayerService.INTENT_PLAY);
        // Right after PLAY and before preparation ends, the status reads Buffering while the
        // middle action still reads Play.
        assertEquals("Alarm Play Song History Buffering...", actions());
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, sessionState());
        runFor(1);
        assertEquals("Alarm Pause Song History Now Playing", actions());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        send(PlayerService.INTENT_PAUSE);
        assertEquals("Alarm Play Song History Stopped", actions());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        shadowOf(getMainLooper()).idle();
        // Each state change is broadcast exactly once and in order.
        assertEquals("[" + PlayerService.BROADCAST_AUDIO_BUFFERING + ", " + PlayerService.BROADCAST_AUDIO_PLAY
                + ", " + PlayerService.BROADCAST_AUDIO_STOP + "]", broadcasts.toString());
    }

    @Test
    public void quitStopsPlaybackAndService() throws InterruptedException {
        playUntilSounding();
        send(PlayerService.INTENT_QUIT);
        // The test calls onDestroy itself after QUIT, then runs six seconds so background work can
        // end.
        service.onDestroy();
        runFor(6);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The updater must not post the notification again, and it ends with the receivers.
        assertNull(notification());
        // The service's "thread" field is read by reflection and has to have ended.
        assertFalse(((Thread) ReflectionHelpers.getField(service, "thread")).isAlive());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void swipingTheTaskAwayTearsDown() throws InterruptedException {
        playUntilSounding();
        ConfigSingleton config = ConfigSingleton.getInstance();
        service.onTaskRemoved(new Intent());
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // A different instance afterwards shows the singleton was reset during task removal.
        assertTrue(config != ConfigSingleton.getInstance());
    }

    @Test
    public void streamThatCannotOpenShowsStopped() {
        // A delay of -1 is used here for a stream that must not open; the error is then raised by
        // hand through the shadow.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60000, -1));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The create listener captures the shadow of the player the singleton builds.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        send(PlayerService.INTENT_PLAY);
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("Alarm Play Song History Stopped", actions());
        // Foreground is dropped, yet the notification stays, showing Stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    private static long reconnectThreads() {
        // Counts live ReconnectThread instances in the whole JVM; the test compares this with the
        // count before it, so threads left by other tests do not matter.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ReconnectThread).count();
    }

    @Test
    public void cutStreamReconnectsWhenItSoundsAgain() throws InterruptedException {
        long threadsBefore = reconnectThreads();
        // A 2000 ms stream completes two seconds after it starts, which the app handles as a cut.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(2000, 500));
        final MediaPlayer[] player = new MediaPlayer[1];
        // The listener fires only once, because startMedia reuses the same player through reset.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        playUntilSounding();
        runFor(2);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // The last broadcast is BUFFERING while the service retries.
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));
        // From here on prepares succeed with a long stream, and within seven seconds a retry picks
        // it up.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60000, 500));
        runFor(7);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        runFor(30);
        // 30 s of the clock moved the reused player past 30000 ms, so the reconnect keeps
        // sounding.
        assertTrue(player[0].getCurrentPosition() >= 30000);
        // The retries are over, and their thread with them.
        assertTrue(reconnectThreads() <= threadsBefore);
    }

    @Test
    public void cutStreamThatStaysSilentStopsAtThirtySeconds() throws InterruptedException {
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(2000, 500));
        playUntilSounding();
        // From here on no prepare is meant to succeed, so the cut is never repaired.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60000, -1));
        runFor(27);
        // Playback is still wanted 27 seconds later, and is given up by 33.
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());
        runFor(6);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Alarm Play Song History Stopped", actions());
    }

    @Test
    public void networkBackReconnectsOnlyWantedSilentPlayback() throws InterruptedException {
        // A 1000 ms stream ends one second in, leaving playback wanted but silent.
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(1000, 500));
        playUntilSounding();
        runFor(1);
        ShadowMediaPlayer.addMediaInfo(STREAM, new MediaInfo(60000, 500));
        // The connectivity broadcast reaches NetworkStateReceiver, which reconnects because
        // isPlaying is still true.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(1);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // After pause, isPlaying is false, so the same broadcast no longer reconnects.
        send(PlayerService.INTENT_PAUSE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(1);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    @Test
    public void callStopsPlaybackButIdleStateLeavesIt() throws InterruptedException {
        playUntilSounding();
        // The idle state must leave playback sounding; ringing must stop it.
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Alarm Play Song History Stopped", actions());
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void sleepTimerEndPausesThroughTheService() throws InterruptedException {
        playUntilSounding();
        // A 3000 ms timer.
        ConfigSingleton.getInstance().setCountDownTimer(3000, app);
        runFor(2);
        assertTrue(ConfigSingleton.getInstance().getCountDownRemains() > 0);
        // After two seconds the timer still runs and nothing is queued yet.
        assertNull(shadowOf(app).getNextStartedService());
        runFor(2);
        // After four seconds the timer has fired: it is cleared and a PAUSE intent is queued.
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_PAUSE, pause.getAction());
        // The queued pause is delivered by hand, since started services are not run automatically.
        service.onStartCommand(pause, 0, 2);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }
}
