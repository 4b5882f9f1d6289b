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
 * The widget configuration's device list (newdevstats rows: _id, name, type, sid): the model icon
 * and the name of each device, the device the widget shows now (its sid) marked.
 */
public class DeviceCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private String currentSid;

    public DeviceCursorAdapter(Context context, Cursor c, String currentSid) {
        super(context, c, false);
        this.inflater = LayoutInflater.from(context);
        this.currentSid = currentSid;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.widget_config_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.wci_name)).setText(cursor.getString(cursor.getColumnIndex("name")));
        int icon = context.getResources().getIdentifier("ic_model_" + cursor.getInt(cursor.getColumnIndex("type")),
                "drawable", context.getPackageName());
        ((ImageView) view.findViewById(R.id.wci_type)).setImageResource(icon);
        boolean current = String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))).equals(currentSid);
        view.findViewById(R.id.wci_current).setVisibility(current ? View.VISIBLE : View.GONE);
    }
}
