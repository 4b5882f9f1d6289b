/*
 * Closes the sort popup when a touch lands outside it, reaching the popup through the owning menu
 * listener's activity.
 */
package ru.soltetix;

import android.view.MotionEvent;
import android.view.View;

class PopupTouchListener implements View.OnTouchListener {
    final SortMenuClickListener outer;

    PopupTouchListener(SortMenuClickListener handleClickListener) {
        this.outer = handleClickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 4 is ACTION_OUTSIDE; any other event returns false and is handled normally.
        if (motionEvent.getAction() != 4) {
            return false;
        }
        this.outer.activity.popupWindow.dismiss();
        return true;
    }
}
