/*
 * Shows a list of CommandGroup entries in a RecyclerView, one inflated row per entry with its name
 * and an optional info button. The host supplies the list through setItems, which redraws every
 * row. Tapping a row passes that entry to the OnCommandClickListener given at construction.
 * Tapping the info button opens CommandInfoActivity with the entry's name and description plus the
 * device name.
 */
package app.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.tracker.CommandGroup;
import ru.soltetix.CommandInfoActivity;
import ru.soltetix.gps_iot.R;

public class CommandListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final String devName;
    /**
     * Raw list of CommandGroup objects; it stays null until setItems is called, and getItemCount
     * reports 0 for that case.
     */
    private List items;
    private final OnCommandClickListener listener;

    public CommandListAdapter(Context context, String devname, OnCommandClickListener listener) {
        this.context = context;
        this.devName = devname;
        this.listener = listener;
    }

    public interface OnCommandClickListener {
        void onCommandClick(CommandGroup commandgroup);
    }

    class CommandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final ImageView descButton;

        CommandViewHolder(View view){
            super(view);
            nameView = (TextView)view.findViewById(R.id.nci_name);
            descButton = (ImageView) view.findViewById(R.id.nci_descbtn);
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v){
            int commandIndex = getAdapterPosition();
            // The position is NO_POSITION (-1) while the adapter has no valid position for the
            // row, for example during a data change, so such taps are ignored instead of indexing
            // the list with -1.
            if (commandIndex == RecyclerView.NO_POSITION) return;
            CommandGroup checkedItem = (CommandGroup) items.get(commandIndex);
            listener.onCommandClick(checkedItem);
        }
    }


    public void bindCommand(final CommandViewHolder holder, int position){
        final CommandGroup command = (CommandGroup) items.get(position);
        Log.d("CRA", "bind viewholder");
        holder.nameView.setText(command.name);

        // The info button is shown only when the description is non-null and non-empty; the click
        // listener captures this entry, so rebinding the holder replaces it.
        if ((command.desc!= null) && (!command.desc.isEmpty())) {
            holder.descButton.setVisibility(View.VISIBLE);
            holder.descButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CommandInfoActivity.class);
                    intent.putExtra("comname", command.name);
                    intent.putExtra("cominfo", command.desc);
                    intent.putExtra("devname", devName);
                    context.startActivity(intent);
                }
            });
        }
        else {
            // Hiding here matters because holders are reused: a row that earlier showed a
            // described entry would otherwise keep its button visible.
            holder.descButton.setVisibility(View.GONE);
        }

    }

    @Override
    public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.newcomitem, parent, false);
        view.setFocusable(true);

        Log.d("CRA", "create viewholder");
        return new CommandViewHolder(view);
    }

    /**
     * Replaces the whole list by reference and redraws every row; a null list leaves the adapter
     * empty.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            Log.d("CRA", "items count: " + 0);
            return 0;
        }
        else {
            Log.d("CRA", "items count: " + String.valueOf(items.size()));
            return items.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCommand((CommandViewHolder)holder, position);
	}
}
