/*
 * Turns a press-and-hold into repeated clicks. A touch-down clicks immediately, then after
 * initialDelayMs clicks every intervalMs until the finger lifts or the gesture is cancelled. For
 * example, with 400 and 100 the clicks fall at about 0, 400, 500 and 600 ms.
 */
package app.commands;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatClickTouchListener implements View.OnTouchListener {

    private Handler handler = new Handler();
    private final View.OnClickListener clickListener;
    private final int intervalMs;
    private int initialDelayMs;
    private View touchedView;
    private Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {

            // Reposting before the click keeps the timing steady and lets the chain continue until
            // removeCallbacks stops it on release.
            handler.postDelayed(this, intervalMs);
            clickListener.onClick(touchedView);
        }
    };

    public RepeatClickTouchListener(int initialDelayMs, int intervalMs, View.OnClickListener clickListener) {
        if (clickListener == null)
            throw new IllegalArgumentException("null runnable");
        if (initialDelayMs < 0 || intervalMs < 0)
            throw new IllegalArgumentException("negative interval");

        this.initialDelayMs = initialDelayMs;
        this.intervalMs = intervalMs;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any earlier chain so that a new touch never runs two repeat loops at
                // once.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelayMs);
                touchedView = view;
                touchedView.setPressed(true);
                clickListener.onClick(view);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                touchedView.setPressed(false);
                touchedView = null;
                return true;
        }

        return false;
    }

}
