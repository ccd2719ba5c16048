/*
 * Sets and shows a sleep timer: two pickers choose hours from 0 to 23 and minutes from 0 to 59,
 * and Start hands the total in milliseconds to ConfigSingleton. ConfigSingleton keeps that timer
 * beyond this view, while the fragment's own CountDownTimer only redraws the remaining time once a
 * second. The button label carries the state: hidePickers sets Stop and shows the countdown, and
 * showPickers sets Start and shows the pickers. When the view is created again while
 * ConfigSingleton still holds a timer, the display restarts from its remaining time.
 */
package com.calteto.m17c2a6e76;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View view;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    ConfigSingleton config;
    CountDownTimer countDownTimer;
    NumberPicker hours;
    NumberPicker minutes;
    Button timerBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.sleep, container, false);
        hours = view.findViewById(R.id.hourPicker);
        minutes = view.findViewById(R.id.minutePicker);
        hourText = view.findViewById(R.id.hourText);
        minuteText = view.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        // Without wrapping, scrolling stops at 0 and 23 instead of jumping round.
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = view.findViewById(R.id.sleepTimerView);
        timerBtn = view.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // A timer still held by ConfigSingleton means one is running, so the display resumes from
        // its remaining milliseconds.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label left by hidePickers or showPickers decides between cancelling both
                // timers and starting new ones.
                if(timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Example: 1 h and 30 min give 3,600,000 + 1,800,000 = 5,400,000 ms, and the
                    // same sum starts the local display; 0 h and 0 min give 0.
                    config.setCountDownTimer((TimeUnit.HOURS.toMillis(hours.getValue())
                            + TimeUnit.MINUTES.toMillis(minutes.getValue())),
                            getContext());
                    startTimer((TimeUnit.HOURS.toMillis(hours.getValue())
                            + TimeUnit.MINUTES.toMillis(minutes.getValue())));

                }

            }
        });

        return view;
    }

    private void startTimer(long millis) {

            // Display only: a tick every 1000 ms formats the remaining time into sleepTimer.
            countDownTimer = new CountDownTimer(millis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // Whole hours, then minutes and seconds left over: 3,725,000 ms gives 1 h, 62
                    // - 60 = 2 min, 3725 - 3720 = 5 s, shown as "01:02:05".
                    String hms = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    );

                    sleepTimer.setText(hms);
                }

                public void onFinish() {
                    // Cleared so onDestroyView has nothing to cancel; the pickers return for a new
                    // timer.
                    countDownTimer = null;
                    showPickers();
                }

            }.start();


    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        // INVISIBLE keeps the views' space, so the countdown and button do not move when the
        // pickers hide.
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * The on-screen countdown goes with its view; onCreateView starts it again from
     * ConfigSingleton's timer.
     */
    @Override
    public void onDestroyView() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showMsg(){
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");

        // add a button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // The listener is empty; the dialog closes because AlertDialog dismisses itself when
            // any of its buttons is pressed.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
