/*
 * Shows each playlist item as one audio_list_item row with its title and description, putting in
 * bold the row whose position equals the playlist's current index. The row position is the item
 * index: binding reads playlist.getItem(position). Clicks and context-menu creation on a row are
 * passed to the two listeners with that row's adapter position. setPlaylist swaps the data and
 * redraws every row, and a null playlist shows no rows.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, a row each, with the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int index);
	}

	public interface OnCreateTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnCreateTrackContextMenuListener contextMenuListener;
	/**
	 * Assigning this field directly does not redraw the list; setPlaylist also calls
	 * notifyDataSetChanged.
	 */
	public Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnCreateTrackContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws every row, since the item count, the items and the current index may all have
		// changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		// Called only for positions below getItemCount, so playlist is non-null here and getItem
		// returns an item.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The typeface is set both ways because a recycled holder keeps the style of the row it
		// showed before.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
			// or the data changed before the next layout, so the listener can get -1.
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
