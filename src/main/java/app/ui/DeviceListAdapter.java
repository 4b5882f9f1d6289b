package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.soltetix.gps_iot.R;

/**
 * The rows of the devices list (NewSolteTixActivity): groups with their object count, devices with
 * their state (online, offline, offline for 30 days, no data), last time and speed. View types:
 * 0 a group, 1 a device the server has no data for, 2 a device with its state.
 */
public class DeviceListAdapter extends CursorAdapter {
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_NO_DATA = 1;
    public static final int TYPE_DEVICE = 2;

    private final LayoutInflater inflater;
    private final String noData;

    public DeviceListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
        noData = context.getString(R.string.nodata);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType((Cursor) getItem(position));
    }

    private int viewType(Cursor cursor) {
        if (cursor.getInt(cursor.getColumnIndexOrThrow("group_type")) == 1) {
            return TYPE_GROUP;
        }
        return noData.equals(cursor.getString(cursor.getColumnIndexOrThrow("_on"))) ? TYPE_NO_DATA : TYPE_DEVICE;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(viewType(cursor) == TYPE_GROUP ? R.layout.newmain_group_item : R.layout.newmain_device_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        if (viewType(cursor) == TYPE_GROUP) {
            ((TextView) view.findViewById(R.id.group_item_name)).setText(name);
            ((TextView) view.findViewById(R.id.group_item_count)).setText(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("obj_count"))));
            return;
        }
        ((TextView) view.findViewById(R.id.device_item_name)).setText(name);
        String on = cursor.getString(cursor.getColumnIndexOrThrow("_on"));
        int state = R.drawable.widget_white32;
        if ("1".equals(on)) {
            state = R.drawable.green32;
        } else if ("0".equals(on)) {
            state = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("off_30days"))) ? R.drawable.red32 : R.drawable.yellow32;
        }
        ((ImageView) view.findViewById(R.id.device_item_state)).setImageResource(state);
        ((TextView) view.findViewById(R.id.device_item_ts)).setText(text(cursor.getString(cursor.getColumnIndexOrThrow("ts"))));
        ((TextView) view.findViewById(R.id.device_item_v)).setText(text(cursor.getString(cursor.getColumnIndexOrThrow("v"))));
    }

    private String text(String value) {
        return value == null ? noData : value;
    }
}
