/*
 * Loads the settings into the singleton from resources. On a fresh start it starts PlayerService
 * when opened from the launcher, and picks the sleep or history screen from the intent's action.
 * While resumed, it listens for the service's three local broadcasts and turns each one into
 * status and button text. The Play/Pause button sends pause or play to the service according to
 * isPlaying, not according to its label.
 */
package com.calteto.m17c2a6e76;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Main screen: starts PlayerService, holds the Play/Pause button and the status that follow the
 * service's broadcasts, and shows the sleep timer or the song history below them.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button playButton;
    private TextView status;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
     * never reach it.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState(intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Runs before any fragment or the service reads the settings, and passes the application
        // context so the singleton does not keep this activity.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());

        playButton = findViewById(R.id.playButton);
        status = findViewById(R.id.status);
        playButton.setOnClickListener(this);
        findViewById(R.id.sleepButton).setOnClickListener(this);
        findViewById(R.id.historyButton).setOnClickListener(this);

        // With saved state, the fragment manager restores the shown screen by itself and the
        // service is not started a second time.
        if (savedInstanceState == null) {
            // The launcher starts the service; the notification's intents find it running.
            if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                startService(new Intent(this, PlayerService.class).setAction(PlayerService.INTENT_START));
            }
            // The alarm action opens the sleep screen; every other action, the launcher's
            // included, opens the history screen.
            showScreen(PlayerService.INTENT_ALARM.equals(getIntent().getAction())
                    ? new SleepFragment() : new SongHistoryContentFragment());
        }
        // The request repeats on every create until the permission is granted; call states reach
        // PhoneStateReceiver only with this permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);
        // Broadcasts missed while paused are made up for by reading isPlaying, which can only give
        // Now Playing or Stopped, never Buffering.
        showState(ConfigSingleton.getInstance().getIsMusicPlaying()
                ? PlayerService.BROADCAST_AUDIO_PLAY : PlayerService.BROADCAST_AUDIO_STOP);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.playButton) {
            // The action follows isPlaying: while a cut stream reconnects, isPlaying stays true,
            // so the button sends pause even though nothing sounds.
            startService(new Intent(this, PlayerService.class).setAction(ConfigSingleton.getInstance().getIsMusicPlaying()
                    ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY));
        } else if (id == R.id.sleepButton) {
            showScreen(new SleepFragment());
        } else {
            // Any other id, which here is the history button, opens the history screen.
            showScreen(new SongHistoryContentFragment());
        }
    }

    private void showScreen(Fragment fragment) {
        // replace removes whatever fragment was in the content container before.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void showState(String action) {
        // Example: BROADCAST_AUDIO_BUFFERING gives the status "Buffering..." and the label "Play";
        // only the play broadcast sets "Pause".
        boolean playing = PlayerService.BROADCAST_AUDIO_PLAY.equals(action);
        status.setText(playing ? "Now Playing"
                : PlayerService.BROADCAST_AUDIO_BUFFERING.equals(action) ? "Buffering..." : "Stopped");
        playButton.setText(playing ? "Pause" : "Play");
    }
}
