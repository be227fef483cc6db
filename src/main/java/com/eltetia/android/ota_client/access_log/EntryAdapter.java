/*
 * Holds parsed log entries in arrival order and shows each as a row of index, key, date and status
 * text views. addEntry appends, and each append redraws the whole list.
 */
package com.eltetia.android.ota_client.access_log;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.secure.otaclient.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryViewHolder> {

    List<LogEntry> entries = new ArrayList<>();

    @Override
    public void onBindViewHolder(final EntryViewHolder holder, int position) {
        final LogEntry entry = entries.get(position);
        holder.keyView.setText(entry.getKey());
        // The millisecond time is printed with Date.toString, which uses the device's default time
        // zone.
        holder.dateView.setText(new Date(entry.getDate()).toString());
        holder.indexView.setText(String.valueOf(entry.getIndex()));
        // Shows the enum name, or UNKNOWN for any code not in the Status table.
        holder.statusView.setText(entry.getStatus().toString());
    }

    public void addEntry(final LogEntry entry) {
        entries.add(entry);
        // Notifies a full data change rather than a single insert, so every visible row rebinds.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.access_log_entry_view, parent, false);
        final EntryViewHolder viewHolder = new EntryViewHolder(view);
        return viewHolder;
    }

    /**
     * Looks up the four text views once per row view, so binding does not search the layout again.
     */
    static class EntryViewHolder extends RecyclerView.ViewHolder {
        TextView indexView;
        TextView keyView;
        TextView dateView;
        TextView statusView;

        public EntryViewHolder(final View itemView) {
            super(itemView);
            indexView = (TextView) itemView.findViewById(R.id.index);
            keyView = (TextView) itemView.findViewById(R.id.key);
            dateView = (TextView) itemView.findViewById(R.id.date);
            statusView = (TextView) itemView.findViewById(R.id.status);
        }
    }
}
