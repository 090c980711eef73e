package com.renvovik.osaathibaaghiduaatifaslam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 * Its identity is playlistId, which is the folder of its asset tracks.
 */
public class Playlist
{
	public enum PlaylistMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum LoadMode
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL,
		TRACK_ENDED
	}

	private static Random random;

	public String playlistId;
	public String folder;
	public String title;
	public String ownerClassName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistBuilder.BuilderState sourceType;
	public List<AudioItem> items = new ArrayList<>();
	/** A permutation of the item positions: the play order in SHUFFLE mode. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.State playerState = AudioService.State.Stopped;
	public int debugLevel;
	public int cacheDurationInMinutes;
	public int flags;
	public String subPlaylistId;
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * The playlist that playlistFile.read(...) read; the context is not needed for it.
	 */
	public Playlist(PlaylistFile playlistFile, Context context)
	{
		Playlist saved = playlistFile.playlist;
		playlistId = saved.playlistId;
		folder = saved.folder;
		title = saved.title;
		ownerClassName = saved.ownerClassName;
		loadMode = saved.loadMode;
		playlistMode = saved.playlistMode;
		repeatMode = saved.repeatMode;
		sourceType = saved.sourceType;
		items = saved.items;
		shuffleOrder = saved.shuffleOrder;
		cacheDurationInMinutes = saved.cacheDurationInMinutes;
		flags = saved.flags;
		subPlaylistId = saved.subPlaylistId;
		currentIndex = saved.currentIndex;
	}

	/** Creates the shared Random that shuffle() uses, once. */
	public static synchronized void ensureInitialized()
	{
		if (random == null)
		{
			random = new Random();
		}
	}

	/** Whether this app's playlist goes through the playlist manager (load the saved one, else expand). */
	public static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK keeps a track that ended; ALL_TRACKS wraps
	 * after the last. Returns false, leaving the current track, when playback should stop: after
	 * the last track unless ALL_TRACKS, or with no tracks.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && currentIndex != -1)
		{
			return true;
		}
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
		if (position == items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first comes the last with ALL_TRACKS,
	 * else the first stays. With no current track it goes to the first. False with no tracks.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
		if (position < 0)
		{
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** A new random play order of all items. */
	public void shuffle()
	{
		ensureInitialized();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i += 1)
		{
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/** Same identity (playlistId); items, order and current track may differ. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && ObjectUtils.equal(playlistId, other.playlistId);
	}

	private int positionOf(int index)
	{
		return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position)
	{
		return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	/**
	 * The activity's builder: a playlist for a folder, with its modes and owner and, if set, its
	 * tracks. The playlist's id is its folder.
	 */
	public static class PlaylistBuilder
	{
		public enum BuilderState
		{
			EMPTY,
			FROM_RESOURCES
		}

		public String folder;
		public BuilderState state = BuilderState.EMPTY;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		/** The playlist is made from what is set on the builder; the context is not needed for it. */
		public PlaylistBuilder(Context context)
		{
		}

		/** The tracks from the four resource arrays (file, title, description, track type name). */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items.clear();
			for (int i = 0; i < files.length; i += 1)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.playlistId = folder;
			playlist.folder = folder;
			playlist.sourceType = state;
			playlist.loadMode = loadMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items = new ArrayList<>(items);
			playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * The playlist manager's builder: the tracks of a playlist from the resource arrays. It can be
	 * cancelled from another thread; build() then returns null.
	 */
	public static class Builder
	{
		public enum State
		{
			CREATED,
			BUILDING,
			BUILT,
			CANCELLED
		}

		public volatile State state = State.CREATED;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int cacheDurationInMinutes;
		public String subPlaylistId;
		public int flags;
		private final String playlistId;
		private final int debugLevel;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(String playlistId, int debugLevel)
		{
			this.playlistId = playlistId;
			this.debugLevel = debugLevel;
		}

		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == State.CREATED)
			{
				state = State.BUILDING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i += 1)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
			}
			return this;
		}

		/** The playlist, in the folder its id names; null when cancelled. */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.folder = playlistId;
			playlist.debugLevel = debugLevel;
			playlist.sourceType = PlaylistBuilder.BuilderState.FROM_RESOURCES;
			playlist.repeatMode = repeatMode;
			playlist.cacheDurationInMinutes = cacheDurationInMinutes;
			playlist.subPlaylistId = subPlaylistId;
			playlist.flags = flags;
			playlist.items = new ArrayList<>(items);
			playlist.shuffle();
			state = State.BUILT;
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}

	/**
	 * A playlist saved as JSON in an app file: everything a reload needs (identity, folder, title,
	 * owner, modes, items, play order, current track) and when it was saved. A read can be
	 * cancelled from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistFile
	{
		public enum State
		{
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state;
		public long savedAtMillis;
		private Playlist playlist;

		/** For read. */
		public PlaylistFile()
		{
		}

		/** For write: the playlist as it is now. */
		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
			savedAtMillis = System.currentTimeMillis();
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				JSONObject json = new JSONObject();
				json.put("playlistId", playlist.playlistId);
				json.put("folder", playlist.folder);
				json.put("title", playlist.title);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("loadMode", playlist.loadMode.name());
				json.put("playlistMode", playlist.playlistMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("sourceType", playlist.sourceType.name());
				json.put("cacheDurationInMinutes", playlist.cacheDurationInMinutes);
				json.put("flags", playlist.flags);
				json.put("subPlaylistId", playlist.subPlaylistId);
				json.put("currentIndex", playlist.currentIndex);
				json.put("savedAtMillis", savedAtMillis);
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("artist", item.artist);
					jsonItem.put("album", item.album);
					jsonItem.put("year", item.year);
					jsonItem.put("trackType", item.trackType.name());
					items.put(jsonItem);
				}
				json.put("items", items);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		/**
		 * Reads the app file; FileNotFoundException when there is none, IOException when it is not
		 * a saved playlist. Ends in DONE, FAILED or, when cancelled between items, CANCELLED.
		 */
		public void read(Context context, String filename) throws IOException
		{
			InputStream in = context.openFileInput(filename);
			state = State.READING;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist saved = new Playlist();
				saved.playlistId = json.optString("playlistId", null);
				saved.folder = json.optString("folder", null);
				saved.title = json.optString("title", null);
				saved.ownerClassName = json.optString("ownerClassName", null);
				saved.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				saved.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				saved.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				saved.sourceType = PlaylistBuilder.BuilderState.valueOf(json.getString("sourceType"));
				saved.cacheDurationInMinutes = json.getInt("cacheDurationInMinutes");
				saved.flags = json.getInt("flags");
				saved.subPlaylistId = json.optString("subPlaylistId", null);
				saved.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.getJSONArray("shuffleOrder");
				for (int i = 0; i < order.length(); i += 1)
				{
					saved.shuffleOrder.add(order.getInt(i));
				}
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i += 1)
				{
					if (isCancelled())
					{
						return;
					}
					JSONObject jsonItem = items.getJSONObject(i);
					AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
							jsonItem.optString("description", null), TrackType.valueOf(jsonItem.getString("trackType")));
					item.artist = jsonItem.optString("artist", null);
					item.album = jsonItem.optString("album", null);
					item.year = jsonItem.optString("year", null);
					saved.items.add(item);
				}
				savedAtMillis = json.getLong("savedAtMillis");
				playlist = saved;
				state = State.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
			finally
			{
				in.close();
			}
		}
	}
}
