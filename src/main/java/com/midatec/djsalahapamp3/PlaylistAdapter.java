/*
 * Feeds a RecyclerView one row per playlist track, filling each row's title and description and
 * marking the current track's row as activated with a highlight colour. Rows are inflated from a
 * layout the caller chooses. Taps and context-menu requests are passed to the two listener
 * interfaces with the row's adapter position, so callers deal only in track indices. setPlaylist
 * swaps the playlist and rebinds every row, and a null playlist shows no rows.
 */
package com.midatec.djsalahapamp3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each track's title and description, the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

   /**
    * Receives the index of the tapped row's track.
    */
   public interface ItemClickListener {
      void onItemClick(int trackIndex);
   }

   /**
    * Fills the context menu for a long-pressed row, given that row's track index.
    */
   public interface ItemContextMenuListener {
      void buildItemMenu(ContextMenu menu, int trackIndex);
   }

   static final class RowHolder extends RecyclerView.ViewHolder {
      final TextView title;
      final TextView description;

      RowHolder(final View row) {
         super(row);
         title = (TextView) row.findViewById(R.id.title);
         description = (TextView) row.findViewById(R.id.description);
      }
   }

   private final LayoutInflater inflater;
   private final ItemClickListener clickListener;
   private final ItemContextMenuListener menuListener;
   private final int rowLayout;
   private final int currentColor;
   private Playlist playlist;

   public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemContextMenuListener menuListener, final Playlist playlist, final int rowLayout) {
      this.inflater = LayoutInflater.from(context);
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.rowLayout = rowLayout;
      // The highlight colour is resolved once here, so binding a row needs no resource lookup.
      this.currentColor = ContextCompat.getColor(context, R.color.current_track);
   }

   public void setPlaylist(final Playlist playlist) {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   public AudioItem getItem(final int position) {
      return (playlist != null ? playlist.getItem(position) : null);
   }

   @Override
   public int getItemCount() {
      return (playlist != null ? playlist.size() : 0);
   }

   @Override
   public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View v) {
            // The position is read at click time rather than captured when the holder is made,
            // because RecyclerView reuses holders for other positions; it is
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            clickListener.onItemClick(holder.getAdapterPosition());
         }
      });
      holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
         @Override
         public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.buildItemMenu(menu, holder.getAdapterPosition());
         }
      });
      return holder;
   }

   @Override
   public void onBindViewHolder(final RowHolder holder, final int position) {
      final AudioItem item = getItem(position);
      holder.title.setText(item != null ? item.title : "");
      holder.description.setText(item != null ? item.description : "");
      // Binding happens only when getItemCount is above 0, and that count is 0 when the playlist
      // is null.
      final boolean current = playlist.isCurrentIndex(position);
      holder.itemView.setActivated(current);
      // A colour of 0 is transparent, which clears the highlight from a recycled row that last
      // showed the current track.
      holder.itemView.setBackgroundColor(current ? currentColor : 0);
   }
}
