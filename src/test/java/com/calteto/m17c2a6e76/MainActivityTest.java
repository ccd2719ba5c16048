/*
 * Checks MainActivity through the queue of started services, local broadcasts and the fragment it
 * shows. PlayerService runs only in the notification test, where its foreground notification
 * supplies the shortcut intents. Every test resets the singleton first, so isPlaying and the sleep
 * timer cannot leak from one test into the next. The sleep test works the shown SleepFragment and
 * moves the main looper's clock.
 */
package com.calteto.m17c2a6e76;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, its screens and the shortcuts of the notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this, the singleton's isPlaying, player and sleep timer would carry over between
        // tests run in the same process.
        ConfigSingleton.resetInstance();
    }

    private MainActivity launch(Intent intent) {
        // setup leaves the activity resumed, so its audio receiver is registered.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object screen(MainActivity activity) {
        // The fragment now in the content container tells which screen is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void launcherOpensMainScreenAndStartsPlayerService() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Nothing has played yet, so onResume draws the stopped state.
        assertEquals("Play", text(activity, R.id.playButton));
        assertEquals("Stopped", text(activity, R.id.status));
        assertTrue(screen(activity) instanceof SongHistoryContentFragment);
        // Only the launcher's action queues a service start, and it is the first one queued.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void notificationShortcutsOpenTheirScreens() {
        // The service is started for real only to get its notification, whose PendingIntents hold
        // the shortcut intents.
        PlayerService service = Robolectric.setupService(PlayerService.class);
        service.onStartCommand(new Intent(PlayerService.INTENT_START), 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // Action 0 is titled Alarm and action 2 Song History, as the title string in
        // PlayerServiceTest shows.
        Intent alarm = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertTrue(screen(launch(alarm)) instanceof SleepFragment);
        Intent history = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        assertTrue(screen(launch(history)) instanceof SongHistoryContentFragment);
        // The intent behind the notification's body is expected to open history and show the
        // stopped state.
        MainActivity main = launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(screen(main) instanceof SongHistoryContentFragment);
        assertEquals("Play", text(main, R.id.playButton));
        // The service runs already: no shortcut starts it again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void statusFollowsThePlayerAndButtonSendsPlayOrPause() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Drops the launcher's INTENT_START, so the next queued intent is the one the button
        // sends.
        shadowOf(app).clearStartedServices();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        // isPlaying is false, so the click sends PLAY.
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(app).getNextStartedService().getAction());
        broadcasts.sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_BUFFERING));
        // LocalBroadcastManager delivers through the main looper, so the looper has to idle before
        // the texts change.
        shadowOf(getMainLooper()).idle();
        // Buffering keeps the label Play, because only the play broadcast switches it to Pause.
        assertEquals("Buffering... Play", text(activity, R.id.status) + " " + text(activity, R.id.playButton));
        broadcasts.sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_PLAY));
        // The service is not running here, so isPlaying is set by hand; the next click reads it
        // and sends pause.
        ConfigSingleton.getInstance().isPlaying = true;
        shadowOf(getMainLooper()).idle();
        assertEquals("Now Playing Pause", text(activity, R.id.status) + " " + text(activity, R.id.playButton));
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(app).getNextStartedService().getAction());
        broadcasts.sendBroadcast(new Intent(PlayerService.BROADCAST_AUDIO_STOP));
        shadowOf(getMainLooper()).idle();
        assertEquals("Stopped Play", text(activity, R.id.status) + " " + text(activity, R.id.playButton));
    }

    @Test
    public void sleepTimerCountsDownResumesCancelsAndEnds() {
        // The alarm action opens SleepFragment directly and starts no service.
        MainActivity activity = launch(new Intent(PlayerService.INTENT_ALARM));
        shadowOf(app).clearStartedServices();
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After 10 seconds of clock, 60 − 10 = 50 seconds remain, shown as 00:00:50.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Stop", text(activity, R.id.sleepTimerBtn));
        assertEquals("00:00:50", text(activity, R.id.sleepTimerView));

        // Another screen and back: the countdown goes on where it was.
        activity.findViewById(R.id.historyButton).performClick();
        // Switching screens builds a new SleepFragment, which has to read the remaining time from
        // the singleton: 50 − 5 = 45 seconds.
        activity.findViewById(R.id.sleepButton).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Stop", text(activity, R.id.sleepTimerBtn));
        assertEquals("00:00:45", text(activity, R.id.sleepTimerView));

        // Stop clears the singleton's timer and shows the pickers again.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        // A full minute passes after the cancel without any pause intent being queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.sleepTimerBtn).performClick();
        // 61 seconds is just past the minute, so onFinish has run: the button reads Start again,
        // the pickers show, and the pause intent is queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Start", text(activity, R.id.sleepTimerBtn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.minutePicker).getVisibility());
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(app).getNextStartedService().getAction());
    }
}
