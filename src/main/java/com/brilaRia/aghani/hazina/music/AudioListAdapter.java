/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the playlist, onBindViewHolder
 * fills a row's title and weight, and each TrackHolder passes taps and long presses, by adapter
 * position, to the screen's listener and menu provider. The adapter does not watch the playlist: a
 * change of current track or of contents shows only when rows are bound again, as after
 * setPlaylist.
 */
package com.brilaRia.aghani.hazina.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track list: a row a track from the screen's row layout, the title in its R.id.title,
 * bold for the current track. A tap plays the track; a long press opens the context menu that the
 * screen fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuProvider {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuProvider menuProvider;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, ContextMenuProvider menuProvider,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuProvider = menuProvider;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since no difference between the lists is worked out.
        notifyDataSetChanged();
    }

    /** Null for a position the list does not have. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        holder.title.setText(playlist.getItem(position).title);
        // Both weights are set explicitly because holders are recycled; otherwise a row that was
        // once bold would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            row.setOnClickListener(this);
            // Makes the row long-clickable: a long press builds the menu here
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or the data
            // has just changed; the listener gets that value as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position can be NO_POSITION here as well, for the same reasons as in onClick.
            menuProvider.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
