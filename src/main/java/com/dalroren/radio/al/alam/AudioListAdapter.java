/*
 * Shows a playlist's tracks in a RecyclerView. The adapter turns row positions into tracks through
 * the playlist, and each ViewHolder, created once per row view, reports taps and long presses with
 * the row's current adapter position. A null playlist shows no rows, and setPlaylist redraws every
 * row.
 */
package com.dalroren.radio.al.alam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the station's row layout, with the current track's
 * row activated. A tap on a row goes to the ItemClickListener and a long press builds the row's
 * context menu through the ContextMenuListener, both with the row's track index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Told the track index of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row, given its track index.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist, or the same one after its tracks or current index changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also moves the activated highlight to the new current track.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // Positions outside the playlist give null instead of reaching getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row itself; the parent only
        // supplies the layout parameters.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item sets empty text, so a reused row does not keep an old title.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind, because a recycled row can still be highlighted from an earlier
        // track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.audio_row_title);
            description = (TextView)row.findViewById(R.id.audio_row_description);
            // The listeners are set once, when the row is created, and read the position only when
            // the event happens.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position now, even after the list changed since
            // binding. It returns NO_POSITION while an update is pending, and then the tap is
            // ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null)
                itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // As with taps, no menu items are added when the position is unknown or there is no
            // listener.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
