/*
 * Turns off the sliding pane's own touch handling: both touch hooks return false, so every touch
 * reaches the child views and the pane moves only when code opens or closes it.
 */
package ru.soltetix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * The tablet screens' list/map pane: a SlidingPaneLayout that the user cannot drag, so a swipe on
 * the map pans the map; the pane opens and closes only by the handle's clicks (openPane/closePane).
 */
public class NoSlidingPaneLayout extends SlidingPaneLayout {

    public NoSlidingPaneLayout(Context context) {
        super(context);
    }

    public NoSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting keeps a drag with the child under the finger.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not consuming the event means this layout never starts a slide.
        return false;
    }
}
