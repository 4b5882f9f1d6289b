/*
 * Shows a list of CommandGroup items as newcomitem rows, each with the command name and an info
 * button. Tapping the button opens CommandInfoActivity with the command's name, its description
 * and the adapter's deviceName, which the owner assigns through the public field.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.tracker.CommandGroup;

import java.util.ArrayList;

import ru.soltetix.CommandInfoActivity;
import ru.soltetix.gps_iot.R;

public class CommandAdapter extends ArrayAdapter {

    /**
     * Read when an info button is tapped, not when the row is bound, so a value set after binding
     * still reaches the screen that opens.
     */
    public String deviceName = "";
    /**
     * Same list handed to the superclass; each element is cast to CommandGroup in getView, so an
     * element of another type throws ClassCastException.
     */
    private ArrayList commands;

    //------------------------------------------------------------------------------
    public CommandAdapter(Context c, ArrayList d) {
        super(c, R.layout.newcomitem, d);
        this.commands = d;
    }

    //------------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only inflates when no recycled row is supplied; a recycled row still carries the
        // previous item's text and listener until they are overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.newcomitem, parent,
                    false);
        }
        // The click listener captures this reference, so rebinding a recycled row replaces the
        // button's listener with one for the new item.
        final CommandGroup command = (CommandGroup) commands.get(position);
        // A null element skips binding, leaving whatever name and listener the recycled row
        // already had.
        if (command != null) {
            TextView tvName = (TextView) convertView.findViewById(R.id.nci_name);
            ImageButton tvDescBtn = (ImageButton) convertView.findViewById(R.id.nci_descbtn);
            tvDescBtn.setTag(tvName);
            tvDescBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), CommandInfoActivity.class);
                    i.putExtra("comname", command.name);
                    i.putExtra("cominfo", command.desc);
                    i.putExtra("devname", deviceName);
                    getContext().startActivity(i);
                }
            });

            if (tvName != null) {
                tvName.setText(command.name);
            }
        }
        return convertView;
    }
}
