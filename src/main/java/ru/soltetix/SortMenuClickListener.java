/*
 * Opens and closes the sort popup from a menu view. activity.sortPopupShown decides whether a
 * click builds and shows the popup or dismisses it. Each row gets a SortItemClickListener bound to
 * its index, and the popup gets a PopupTouchListener. Both reach the activity, preferences and
 * search view through this object's fields.
 */
package ru.soltetix;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import ru.soltetix.gps_iot.R;

class SortMenuClickListener implements View.OnClickListener {
    /**
     * The shared sort state lives on this activity: sortColumn, menuItems, menuTitles, popupWindow
     * and the shown flag.
     */
    final NewSolteTixActivity activity;
    final SharedPreferences preferences;
    final SearchView searchView;

    SortMenuClickListener(NewSolteTixActivity newSolteTixActivity, SharedPreferences sharedPreferences, SearchView searchView2) {
        this.activity = newSolteTixActivity;
        this.preferences = sharedPreferences;
        this.searchView = searchView2;
    }

    @Override
    public void onClick(View view) {
        // The popup is rebuilt on every open, so the check mark always reflects the current
        // sortColumn.
        if (!this.activity.sortPopupShown) {
            this.activity.sortPopupShown = true;
            View sortView = this.activity.getLayoutInflater().inflate(R.layout.mainsort, null);
            LinearLayout linearLayout = (LinearLayout) sortView.findViewById(R.id.main_sort_lay);
            // The loop runs over menuTitles but indexes menuItems with the same i. The two arrays
            // must be parallel, with menuItems at least as long as menuTitles.
            for (int i = 0; i < this.activity.menuTitles.length; i++) {
                View inflate = this.activity.getLayoutInflater().inflate(R.layout.mainsortitem, null);
                // A row whose item equals the current sortColumn shows the check mark. If none
                // match, no row is checked.
                if (this.activity.sortColumn.equals(this.activity.menuItems[i])) {
                    inflate.findViewById(R.id.main_sort_item_chk).setVisibility(View.VISIBLE);
                }
                ((TextView) inflate.findViewById(R.id.main_sort_item_text)).setText(this.activity.menuTitles[i]);
                ((TextView) inflate.findViewById(R.id.main_sort_item_text)).setOnClickListener(new SortItemClickListener(this, i));
                linearLayout.addView(inflate);
            }
            // -2 is WRAP_CONTENT for both width and height, so the popup sizes itself to its rows.
            this.activity.popupWindow = new PopupWindow(sortView, -2, -2);
            this.activity.popupWindow.setTouchInterceptor(new PopupTouchListener(this));
            // The popup is anchored just below the menu view that was clicked.
            this.activity.popupWindow.showAsDropDown(view);
            return;
        }
        this.activity.sortPopupShown = false;
        PopupWindow popupWindow = this.activity.popupWindow;
        // The null check guards the dismiss if no popup has been assigned yet.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
