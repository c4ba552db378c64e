/*
 * Adapts a Playlist to a RecyclerView, taking the item count and each row from whichever list it
 * holds at the time. A null playlist gives an empty list. The listeners are wired once per holder
 * in onCreateViewHolder and read the holder's adapter position when the event fires, so a recycled
 * row reports the position it shows now.
 */
package com.mivorio.dev842139.app1070169;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen: each item's title and description, the current item marked
 * (selected, bold title). A tap reports the row's position to the ItemClickListener; a long press
 * opens the context menu that the ContextMenuListener builds for that position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and in current index.
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the list or when there is no playlist, so onBindViewHolder binds
     * a blank row instead of failing.
     */
    public AudioItem getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the row is being removed or
                    // a data change awaits layout, and the listener receives that value unchanged.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Bolding follows the playlist's current index at bind time. After that index changes, the
        // rows change only when they are bound again, for example through setPlaylist.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.title.setText((item != null) ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // An empty or missing description hides its view with GONE, so the row takes no space for
        // it.
        holder.description.setVisibility((description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(current);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
