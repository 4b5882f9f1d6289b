/*
 * Needs an Activity as its context, because the row inflater is taken from the Activity in the
 * constructor and a plain Context fails the cast there. The list is the same object the superclass
 * holds, so its count and the lookups made here always refer to the same elements, each of which
 * must be a DeviceInfo or null.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.tracker.DeviceInfo;

import java.util.ArrayList;

import ru.soltetix.gps_iot.R;

/**
 * Spinner adapter showing the name of each DeviceInfo. The closed view and the drop-down rows use
 * the same layout and binding.
 */
public class DeviceNameAdapter extends ArrayAdapter {

    /**
     * Taken once from the Activity and reused for every row in both view methods.
     */
    LayoutInflater inflater;
    /**
     * Same list object as the superclass's, so positions handed in by the spinner index it
     * directly.
     */
    private ArrayList items;

    //------------------------------------------------------------------------------
    public DeviceNameAdapter(Context context, ArrayList items) {
        // Layout and text view ids are also given to the superclass, which would bind through them
        // if these overrides did not.
        super(context, R.layout.simple_device_name, R.id.sdn_tv1, items);

        this.items = items;
        // The cast means any non-Activity context throws ClassCastException while the adapter is
        // being built.
        this.inflater = ((Activity) context).getLayoutInflater();
    }

    //------------------------------------------------------------------------------
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as-is and only its text is rewritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_device_name, parent, false);
        }
        // A null entry leaves the text untouched, so a recycled row keeps whatever name it showed
        // last.
        if (items.get(position) != null) {
            TextView tv1 = (TextView) convertView.findViewById(R.id.sdn_tv1);
            tv1.setText(((DeviceInfo) items.get(position)).name);
        }

        return convertView;
    }

    //------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_device_name, parent, false);
        }
        // Binds the closed view exactly as the drop-down rows are bound, including the null case.
        if (items.get(position) != null) {
            TextView tv1 = (TextView) convertView.findViewById(R.id.sdn_tv1);
            tv1.setText(((DeviceInfo) items.get(position)).name);
        }

        return convertView;
    }

}
