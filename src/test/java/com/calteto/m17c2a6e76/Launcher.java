/*
 * Registers the stream URL with the shadow media player, opens MainActivity with the chosen action
 * and clicks each listed view. After every step it prints the screen texts, any dialog still
 * showing, notification 1337 and whether the service stopped itself. Started services are not run
 * by Robolectric, so step takes each started intent and hands it to one PlayerService, which it
 * builds the first time it is needed. Nothing is asserted.
 */
package com.calteto.m17c2a6e76;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app under Robolectric, doing the device's part and no more: the media stack sounds
 * the stream URL, started service intents reach PlayerService, the main looper runs in step with
 * real time. Properties: action (the intent MainActivity gets; default the launcher's), taps (view
 * id names, comma separated), seconds (to run after each step; default 3). Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private MainActivity activity;

    @Test
    public void run() throws InterruptedException {
        // MediaInfo takes a duration and a preparation delay in milliseconds: Integer.MAX_VALUE
        // keeps the stream from ever completing during a run, and 1500 is how long it takes to
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 1500));
        String action = System.getProperty("action", Intent.ACTION_MAIN);
        if (!action.equals(Intent.ACTION_MAIN)) {
            // A notification to tap exists only while the service runs.
            app.startService(new Intent(app, PlayerService.class).setAction(PlayerService.INTENT_START));
        }
        // setup takes the activity through create, start and resume, so its broadcast receiver is
        // registered before the first step.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup().get();
        step("start: " + action);
        // An empty property splits into one empty string, which the check below skips; "a,,b"
        // skips its middle entry the same way.
        for (String id : System.getProperty("taps", "").split(",")) {
            if (!id.isEmpty()) {
                // The name is looked up as an id resource of the app's own package.
                activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
                step("tap: " + id);
            }
        }
    }

    private void step(String what) throws InterruptedException {
        // Ten 100 ms slices per second, so the default of 3 seconds gives 30 slices. Each slice
        // first delivers the queued service starts, then moves the main looper's clock 100 ms and
        // sleeps 100 ms so background threads keep pace.
        for (int i = 0; i < 10 * Integer.getInteger("seconds", 3); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Built lazily and only once, so a run that never starts the service prints no
                // service state.
                if (service == null) {
                    service = Robolectric.buildService(PlayerService.class).create();
                }
                // The slice index is passed as the start id.
                service.get().onStartCommand(intent, 0, i);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== " + what);
        StringBuilder screen = new StringBuilder();
        texts(activity.getWindow().getDecorView(), screen);
        // Only the latest dialog is checked, and only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), screen.append("\n   dialog:"));
        }
        System.out.println("   screen:" + screen);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
        // Null means the service has not posted this notification yet, or has removed it.
        if (n == null) {
            System.out.println("   notification: none");
        } else {
            StringBuilder actions = new StringBuilder();
            for (Notification.Action a : n.actions) {
                actions.append(" [").append(a.title).append(']');
            }
            System.out.println("   notification: title [" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "] text [" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "] info [" + n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT) + "] actions" + actions
                    + (n.getLargeIcon() == null ? "" : " large icon " + n.getLargeIcon().loadDrawable(app).getIntrinsicWidth() + " px"));
        }
        // isStoppedBySelf is true once the service has called stopSelf.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            System.out.println("   service: stopped");
        }
    }

    /** The texts of the visible views, in order. */
    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; children are walked depth-first in child order, so the output
        // follows the layout's order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
