/*
 * Binds rows of a history cursor to newhistoryitem views. Each row shows its device and server
 * timestamps with the offset text appended, gets a date header when its server date differs from
 * the previous row's, hides the server time when the two clocks are within 15 seconds, colours its
 * message by level and wires a copy button. A map button appears when the row's locations blob
 * holds a non-empty list, and a marker appears when historymes has rows whose parent is this row's
 * _id. The cursor must supply d_ts, s_ts, hmes, lvl, locations and _id, and the context must be a
 * HistoryActivity for the map button to work.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.tracker.DeviceDatabase;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.soltetix.HistoryActivity;
import ru.soltetix.HistoryMap;
import ru.soltetix.gps_iot.R;

public class HistoryAdapter extends CursorAdapter {

    /**
     * Kept for the click handlers, which run long after bindView and so use the adapter's context.
     */
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Appended as plain text to every timestamp shown or copied; the constructor always replaces
     * this initial value.
     */
    private String timeZoneOffset = "+03:00";
    private String deviceName, sid;
    private int historyId;

    //------------------------------------------------------------------------------
    public HistoryAdapter(Context context, Cursor c, String timeZoneOffset, String sid,
                          String devName, int hId) {
        // autoRequery is true, so the cursor is requeried when its content changes.
        super(context, c, true);

        this.inflater = LayoutInflater.from(context);
        this.timeZoneOffset = timeZoneOffset;
        this.context = context;
        this.sid = sid;
        this.deviceName = devName;
        this.historyId = hId;
    }

    //------------------------------------------------------------------------------
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.newhistoryitem, parent, false);
    }

    //------------------------------------------------------------------------------
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // cal1 holds this row's server date and cal2 the previous row's.
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();
        // Text before the first colon of a timestamp is dropped, so the rest must begin with a
        // space followed by day.month.year and time; with no colon, indexOf gives -1 and the whole
        // string is parsed.
        DateFormat df1 = new SimpleDateFormat(" dd.MM.yyyy HH:mm:ss");
        DateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");

        final String dTime = cursor.getString(cursor.getColumnIndex("d_ts"));
        final String sTime = cursor.getString(cursor.getColumnIndex("s_ts"));
        ((TextView) view.findViewById(R.id.nhi_dtime)).setText(dTime + timeZoneOffset);
        ((TextView) view.findViewById(R.id.nhi_stime)).setText(sTime + timeZoneOffset);
        // reset day break
        view.findViewById(R.id.nhi_daybreak).setVisibility(View.GONE);
        try {
            // The first row has no predecessor, so it never gets a header.
            if (cursor.getPosition() != 0) {
                String dt1 = sTime.substring(sTime.indexOf(":") + 1);
                cal1.setTime(df1.parse(dt1));
                // Steps back to read the previous row and then forward again; the later column
                // reads in this method rely on the cursor being back on the current row.
                cursor.moveToPrevious();
                String dt2 = cursor.getString(cursor.getColumnIndex("s_ts"));
                cursor.moveToNext();
                dt2 = dt2.substring(dt2.indexOf(":") + 1);
                cal2.setTime(df1.parse(dt2));

                // Day, month and year are compared separately, so two rows on the same day of
                // different months still produce a header, which shows this row's date.
                if (cal1.get(Calendar.DATE) != cal2.get(Calendar.DATE)
                        || cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)
                        || (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR))) {
                    ((TextView) view.findViewById(R.id.nhi_daybreak)).setText(
                            df2.format(cal1.getTime()));
                    ((TextView) view.findViewById(R.id.nhi_daybreak)).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // A parse failure leaves the header hidden, as it was reset above.
            Log.d("hist_adp", "try to get date from history server ts with ex:" + e.toString());
        }
        try {
            String dt1 = dTime.substring(dTime.indexOf(":") + 1);
            String dt2 = sTime.substring(sTime.indexOf(":") + 1);
            Date Date1 = df1.parse(dt1);
            Date Date2 = df1.parse(dt2);

            // Absolute value, so it does not matter which clock is ahead.
            long diff = Math.abs(Date2.getTime() - Date1.getTime());
            // Example: device time 12:00:00 and server time 12:00:14 give 14000 ms, so the server
            // time is hidden; 12:00:15 gives exactly 15000 and stays visible.
            if (diff < 15000) {
                view.findViewById(R.id.nhi_stime).setVisibility(View.INVISIBLE);
            } else view.findViewById(R.id.nhi_stime).setVisibility(View.VISIBLE);
            // разница между серверным и временем телефона меньше 15 секунд - не выводим серверное
        } catch (Exception e) {
            // On failure the server time keeps whatever visibility the recycled view last had.
            Log.d("hist_adp", "try to calculate ts diff with ex:" + e.toString());
        }
        ((TextView) view.findViewById(R.id.nhi_msg)).setText(cursor.getString(cursor
                .getColumnIndex("hmes")));
        // Levels 1 to 6 each pick a colour; any other value leaves the colour the recycled view
        // already had.
        int lvl = cursor.getInt(cursor.getColumnIndex("lvl"));
        switch (lvl) {
            case 1:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(
                        context.getResources().getColor(R.color.history_lv1));
                break;
            case 2:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(
                        context.getResources().getColor(R.color.history_lv2));
                break;
            case 3:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(
                        context.getResources().getColor(R.color.history_lv3));
                break;
            case 4:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(
                        context.getResources().getColor(R.color.history_lv4));
                break;
            case 5:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(
                        context.getResources().getColor(R.color.history_lv5));
                break;
            case 6:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(
                        context.getResources().getColor(R.color.history_lv6));
                break;
        }

        // Read into a final local so the click handler gets this row's text, not whatever row the
        // cursor points at later.
        final String hmes = cursor.getString(cursor.getColumnIndex("hmes"));
        view.findViewById(R.id.nhi_copy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Toast.makeText(HistoryAdapter.this.context,
                            HistoryAdapter.this.context.getString(R.string.nh_item_copied),
                            Toast.LENGTH_LONG).show();
                    // Copied text is the device time and offset, a space, the server time and
                    // offset, then a newline and carriage return before the message.
                    String clipTSMSG = dTime + timeZoneOffset + " " + sTime + timeZoneOffset
                            + "\n\r" + hmes;
                    ClipboardManager clipboard = (ClipboardManager)
                            HistoryAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("1", clipTSMSG);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialogBuilder =
                            new AlertDialog.Builder(HistoryAdapter.this.context);
                    alertDialogBuilder.setTitle(HistoryAdapter.this.context.getString(R.string.error));
                    alertDialogBuilder.setMessage(
                            HistoryAdapter.this.context.getString(R.string.nh_item_copy_fail));
                    alertDialogBuilder.show();
                }

            }
        });

        // Hidden first so a recycled row shows the map button only when this row has locations.
        view.findViewById(R.id.nhi_map).setVisibility(View.GONE);
        byte[] locationsListData = cursor.getBlob(cursor.getColumnIndex("locations"));
        if (locationsListData != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(locationsListData);
                // The blob is read as a Java-serialized ArrayList; a null blob, an empty list or a
                // read failure all leave the button hidden.
                ObjectInputStream in = new ObjectInputStream(bis);
                ArrayList outMapData = (ArrayList) in.readObject();
                if (outMapData != null && outMapData.size() > 0) {
                    view.findViewById(R.id.nhi_map).setVisibility(View.VISIBLE);
                    // Captured now because the cursor has moved to other rows by the time the
                    // button is tapped.
                    final long currentID = cursor.getLong(cursor.getColumnIndex("_id"));
                    view.findViewById(R.id.nhi_map).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(HistoryAdapter.this.context, HistoryMap.class);
                            i.putExtra("sid", sid);
                            i.putExtra("name", deviceName);
                            i.putExtra("current_dot", currentID);
                            i.putExtra("history_id", historyId);
                            ((HistoryActivity) HistoryAdapter.this.context).startActivityForResult(i,
                                    2);
                        }
                    });
                }
            } catch (Exception e) {
                Log.d("hist_adp", "try retreive locations with ex:" + e.toString());
            }
        }

        // A helper is opened for each bound row to query historymes for children of this row; any
        // match makes the marker visible.
        DeviceDatabase dbHelper = new DeviceDatabase(this.context);
        Cursor pkgCursor = dbHelper.database.query("historymes", null, "parent="
                + String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))), null, null, null,
                null, null);
        view.findViewById(R.id.nhi_pkg).setVisibility(View.INVISIBLE);
        if (pkgCursor.moveToFirst()) {
            view.findViewById(R.id.nhi_pkg).setVisibility(View.VISIBLE);
        }
        // Both the child cursor and the helper are closed before bindView returns.
        pkgCursor.close();
        dbHelper.close();
    }

}
