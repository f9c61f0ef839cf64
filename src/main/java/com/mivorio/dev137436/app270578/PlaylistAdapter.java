/*
 * Feeds a RecyclerView from a Playlist that is read afresh on every count and bind, so swapping it
 * through setPlaylist or setCacheHelper redraws every row. A row's status text is the playback
 * state name for the current track and empty for the others, unless a CacheHelper is set, which
 * then labels every row instead. Each RowHolder registers itself as its row's click and
 * context-menu listener and passes the adapter position to the two listeners given to the
 * constructor.
 */
package com.mivorio.dev137436.app270578;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title (bold for the current track), its play or download
 * state and its description. A tap goes to the ItemListener; a long press builds the screen's
 * context menu through the ActionListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemListener {
        void onItemClick(int position);
    }

    public interface ActionListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which getItem and getItemCount treat as an empty list; assigning it directly
     * does not refresh the rows, while setPlaylist does.
     */
    public Playlist playlist;
    private final Context context;
    private final ItemListener itemListener;
    private final ActionListener actionListener;
    private final int rowLayout;
    private CacheHelper cacheHelper;

    public PlaylistAdapter(Context context, ItemListener itemListener, ActionListener actionListener, Playlist playlist) {
        // No cache helper and the default row layout, so the statuses show only the current
        // track's playback state.
        this(context, itemListener, actionListener, playlist, null, R.layout.audio_list_row);
    }

    public PlaylistAdapter(Context context, ItemListener itemListener, ActionListener actionListener, Playlist playlist,
                           CacheHelper cacheHelper, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.actionListener = actionListener;
        this.playlist = playlist;
        this.cacheHelper = cacheHelper;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new list may differ in length and in every row.
        notifyDataSetChanged();
    }

    public void setCacheHelper(CacheHelper cacheHelper) {
        this.cacheHelper = cacheHelper;
        notifyDataSetChanged();
    }

    /**
     * @return the track at the position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False because the RecyclerView attaches the row itself; the parent only supplies layout
        // parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Not null-checked: with a null playlist getItemCount returns 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String status = current ? playlist.state.name() : "";
        if (cacheHelper != null) {
            // Replaces the state name even on the current row, so with a helper set the bold row
            // shows its cache label rather than the playback state.
            status = cacheHelper.getStatus(item.uri).getLabel(context);
        }
        holder.status.setText(status);
        holder.description.setText(item.description);
    }

    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed;
            // it is passed on as it is.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            actionListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
