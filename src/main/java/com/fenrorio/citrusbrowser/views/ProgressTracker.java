/*
 * Moves a tracked ActionProcessButton through ten equal progress steps on the main looper, then
 * calls the callback once, on the main thread.
 */
package com.fenrorio.citrusbrowser.views;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one button's progress from 0 to 100 over the set duration, then tells the callback.
 * Tracking another button stops the one before it.
 */
public class ProgressTracker {

    public interface Callback {
        void onProgressComplete();
    }

    private static final int STEPS = 10;

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read at every step; left at 0, each step is posted with no delay.
     */
    private int duration = 0;
    private int step = 0;
    private ActionProcessButton trackedButton = null;

    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            step++;
            trackedButton.setProgress(step * 100 / STEPS);
            if (step < STEPS) {
                // Integer division: a duration of 2000 gives ten steps of 200 ms, progress 10 up
                // to 100, and the callback about 2000 ms after track; below 10 ms the step delay
                // is 0.
                handler.postDelayed(this, duration / STEPS);
            } else {
                // Runs after progress reaches 100, where ActionProcessButton draws no fill.
                callback.onProgressComplete();
            }
        }
    };

    public ProgressTracker(Callback callback) {
        this.callback = callback;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void track(ActionProcessButton button) {
        // Dropping the pending step first stops the old button where it was; its progress is not
        // reset.
        handler.removeCallbacks(nextStep);
        trackedButton = button;
        step = 0;
        button.setProgress(0);
        handler.postDelayed(nextStep, duration / STEPS);
    }

    public ActionProcessButton getTrackedButton() {
        return trackedButton;
    }
}
