/*
 * Adapts a Playlist to a RecyclerView. The row count, bold current row and state label come from
 * the playlist's current index and playerState whenever a row is bound, so a change to either
 * shows only once the rows are bound again. Each ViewHolder registers itself as its row's click
 * and context-menu listener when it is created. Both handlers look up the row's adapter position
 * at the moment of the gesture rather than keeping it from binding.
 */
package com.talveno.fntmace;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows. The current track's row is in bold with its player state. A
 * tap reports the row's position to the ItemClickListener; a long press opens the row's context
 * menu with its playback and download entries, then the ContextMenuListener's own. Group ids
 * name the action and item ids carry the row's index, as the screen's onContextItemSelected
 * expects.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and mutable; assigning it directly skips the redraw that setPlaylist triggers.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new list may differ in length, items and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs while playlist is
        // null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Only the row whose position equals the current index is bold and shows its state label;
        // every other row hides the label.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item == null ? "" : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // A null or empty description is hidden, collapsing the row to its title.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_item_title);
            description = itemView.findViewById(R.id.audio_item_description);
            state = itemView.findViewById(R.id.audio_item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // With no playlist or no item at that index the menu stays empty, and the
            // ContextMenuListener is not called either.
            AudioItem item = playlist == null ? null : playlist.getItem(index);
            if (item == null) {
                return;
            }
            // Rows other than the current one count as Stopped. For example, a paused current row
            // gets 15, 17 and 18; a playing current row gets 16, 17 and 18; any other row gets
            // only 14.
            AudioService.PlayerState playerState = index == playlist.getCurrentIndex() ? playlist.playerState : AudioService.PlayerState.Stopped;
            // 15 resumes the paused current track, 14 plays any other
            if (playerState == AudioService.PlayerState.Paused) {
                menu.add(15, index, 0, R.string.audio_context_menu_play);
            } else if (playerState != AudioService.PlayerState.Playing) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            if (playerState == AudioService.PlayerState.Playing) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Paused) {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
            // The four download entries appear only for cacheable items that are not streams,
            // whatever the player state.
            if (item.isCacheable() && !item.playerType.isStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            // The listener's own entries are added last, so they follow this adapter's entries in
            // the menu.
            contextMenuListener.onCreateContextMenu(menu, index);
        }
    }
}
