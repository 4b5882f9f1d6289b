/*
 * Handles a tap on one row of the sort popup. It saves the chosen column to preferences,
 * re-queries the device list with that order, and closes the popup. The current search text
 * decides which filter the query uses.
 */
package ru.soltetix;

import android.content.SharedPreferences;
import android.view.View;

class SortItemClickListener implements View.OnClickListener {
    /**
     * This row's position in the activity's menuItems array.
     */
    final int index;
    final SortMenuClickListener outer;

    SortItemClickListener(SortMenuClickListener handleClickListener, int i) {
        this.outer = handleClickListener;
        this.index = i;
    }

    @Override
    public void onClick(View view) {
        NewSolteTixActivity activity = this.outer.activity;
        // sortColumn is both saved as the list sort preference and used as the ORDER BY column.
        activity.sortColumn = activity.menuItems[this.index];
        SharedPreferences.Editor edit = this.outer.preferences.edit();
        edit.putString("main_list_sort", activity.sortColumn);
        // commit() writes the preference synchronously, before the list is re-queried.
        edit.commit();
        String obj = this.outer.searchView.getQuery().toString();
        if (!obj.equals("")) {
            // Each of the three placeholders gets the query wrapped in %, so "12" becomes "%12%"
            // and matches anywhere in name_lc, imei or phone.
            String str = "group_type=0 AND " + "(name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)";
            // Rows are ordered by group_type descending, then by the chosen column, then by pos.
            activity.deviceListAdapter.changeCursor(activity.dbHelper.database.query("newdevstats", activity.deviceColumns, str, new String[]{"%" + obj + "%", "%" + obj + "%", "%" + obj + "%"}, null, null, "group_type DESC," + activity.sortColumn + ",pos"));
        } else {
            // With an empty query, the activity's static listSelection is used, with no arguments.
            String str2 = NewSolteTixActivity.listSelection;
            activity.deviceListAdapter.changeCursor(activity.dbHelper.database.query("newdevstats", activity.deviceColumns, str2, null, null, null, "group_type DESC," + activity.sortColumn + ",pos"));
        }
        // Clearing the flag lets the next menu click open the popup again instead of just closing
        // it.
        activity.sortPopupShown = false;
        activity.popupWindow.dismiss();
    }
}
