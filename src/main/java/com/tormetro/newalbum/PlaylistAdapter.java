/*
 * Binds a Playlist to RecyclerView rows and routes row taps and long presses to two listeners by
 * adapter position. The playlist field is the only data source. getItemCount reports 0 while it is
 * null, so onBindViewHolder is not called then and does not check for null. setPlaylist redraws
 * every row, because notifyDataSetChanged carries no detail of what changed. Each ItemViewHolder
 * registers itself as both the click listener and the context-menu listener of its row view.
 */
package com.tormetro.newalbum;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title and description, the current track in bold.
 * A tap goes to the ItemClickListener, and a long press opens a context menu that the
 * ItemMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly skips notifyDataSetChanged, so rows keep their old content
     * until they are next bound. setPlaylist does both steps.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemMenuListener menuListener, Playlist playlist) {

        // Obtained once from the context and reused for every row that is created.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;

    }

    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {

        return (playlist != null) ? playlist.size() : 0;

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
        // the layout params.
        return new ItemViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));

    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // A null typeface with a style keeps the default family. The style is set on both branches
        // because a recycled holder would otherwise keep the bold of the row it last showed.
        holder.titleView.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

    }

    /**
     * Reports its row's adapter position, which is NO_POSITION (-1) while the row is being
     * removed.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        /**
         * The views are looked up once per holder, not once per bind.
         */
        ItemViewHolder(View itemView) {

            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            descriptionView = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

        }

        @Override
        public void onClick(View view) {

            // The position is read at tap time rather than bind time, so it follows any move since
            // the row was last bound.
            clickListener.onItemClick(getAdapterPosition());

        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {

            menuListener.onCreateItemMenu(menu, getAdapterPosition());

        }

    }

}
