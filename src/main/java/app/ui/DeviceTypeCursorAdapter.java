package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over the newdevtypes table (_id, sid, name): one row per device model, showing
 * its name; the item id is the type's _id.
 */
public class DeviceTypeCursorAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    public DeviceTypeCursorAdapter(Context context, Cursor c) {
        // registers for the cursor's changes, so a requery after the types load refreshes the spinner
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
    }
}
