/*
 * A RecyclerView adapter that reads tracks and the player's state from the Playlist it holds;
 * setPlaylist swaps the playlist and redraws every row. Each row's holder forwards taps and
 * context-menu requests to the listeners with the row's adapter position. The context menu is
 * built in two steps, the listener's items and then addPlayerItems. Its group ids tell the menu
 * handler which action was picked, and its item ids carry the row position.
 */
package com.ralnofen.salimbahanan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row for each track of the playlist, the current one marked playing or paused. A tap plays
 * the row; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * May be null; the count is then 0, so no row is bound.
	 */
	Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current row gets a label, and preparing shows as playing; 0 means no label, and
		// the view is hidden.
		int state = 0;
		if (playlist.isCurrentIndex(position)) {
			if (playlist.playerState == AudioService.State.Playing || playlist.playerState == AudioService.State.Preparing) {
				state = R.string.row_playing;
			} else if (playlist.playerState == AudioService.State.Paused) {
				state = R.string.row_paused;
			}
		}
		holder.state.setText(state != 0 ? context.getString(state) : "");
		holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * After the listener's own items, those for playing and caching this row, each only where it
	 * applies: the download items for a remote file as its cache state allows, the player's for
	 * the current row as its state allows.
	 */
	void addPlayerItems(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return;
		}
		if (item.isDownloadable()) {
			// The cache is known only when the context is Audio208311; otherwise every remote file
			// is offered both download items.
			CacheStore cache = context instanceof Audio208311 ? ((Audio208311) context).audioCacheService : null;
			CacheItem.CacheState cacheState = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
			// Groups 11 to 13 and 19 are download and play, download, cancel and delete; groups 14
			// to 18 are play, resume, pause, stop and restart.
			if (cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.QUEUED) {
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else if (cache != null && cache.isCached(item.uri)) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
		// Rows other than the current one count as stopped and get Play only. On the current row,
		// Paused gives Resume, Stop and Restart, Playing gives Pause, Stop and Restart, and
		// Preparing gives Stop and Restart.
		AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
		if (state == AudioService.State.Paused) {
			menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
		} else if (state == AudioService.State.Stopped) {
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (state == AudioService.State.Playing) {
			menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
		}
		if (state != AudioService.State.Stopped) {
			menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			// Restart is left out for live streams.
			if (!item.type.isStream()) {
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
			}
		}
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final TextView state;

		TrackViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.item_title);
			description = (TextView) view.findViewById(R.id.item_description);
			state = (TextView) view.findViewById(R.id.item_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can return RecyclerView.NO_POSITION while the row is changing,
			// and the value is passed on as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			contextMenuListener.onCreateTrackContextMenu(menu, position);
			// Both steps get the same position, so every item of the menu refers to one row.
			addPlayerItems(menu, position);
		}
	}
}
