/*
 * Keeps the audio cache state in memory as a map from url to CacheItem. It also moves that state
 * in two ways: write and read use a stream format for the saver and loader services, and
 * writeToParcel with the Parcel constructor carries it in intent extras. Getters fall back to the
 * shared empty item, while setters create entries on demand through obtainItem.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from audio file url to CacheItem. The setters add the item when the url has none; a status
 * change is told to the listener. The cached files live in this app's folder of the external storage.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
	/** The shared empty map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write and writeToParcel emit entries in the order their urls
	 * were first added, and read and the Parcel constructor rebuild that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	private CacheItem obtainItem(String audioFileUrl)
	{
		CacheItem item = items.get(audioFileUrl);
		if (item == null)
		{
			item = new CacheItem(AudioItem.getFileName(audioFileUrl));
			items.put(audioFileUrl, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String audioFileUrl)
	{
		CacheItem item = items.get(audioFileUrl);
		// An unknown url gets the shared empty item, not null, and nothing is added. So isCached
		// gives false, getItemStatus gives NONE, and the path and name are "".
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getAudioCacheDir()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.renvovik.osaathibaaghiduaatifaslam/audio_cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemProgress(String audioFileUrl, int downloadedSize)
	{
		obtainItem(audioFileUrl).downloadedSize = downloadedSize;
	}

	@Override
	public void setItemStatusWithProgress(String audioFileUrl, int downloadedSize, CacheItem.Status status)
	{
		// Progress is stored before the status, so a listener told of the status change already
		// sees the new size.
		setItemProgress(audioFileUrl, downloadedSize);
		setItemStatus(audioFileUrl, status);
	}

	@Override
	public void setItemStatus(String audioFileUrl, CacheItem.Status status)
	{
		CacheItem item = obtainItem(audioFileUrl);
		// Only a real change notifies the listener; setting the same status twice notifies once.
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(audioFileUrl, status);
		}
	}

	@Override
	public void setItemFilePath(String audioFileUrl, String filePath)
	{
		obtainItem(audioFileUrl).filePath = filePath;
	}

	@Override
	public void setItemDownloaded(String audioFileUrl, boolean downloaded)
	{
		CacheItem item = obtainItem(audioFileUrl);
		item.downloaded = downloaded;
		// The length is read from filePath, so setItemFilePath must come first for fileSize to
		// match the download.
		item.fileSize = downloaded ? new File(item.filePath).length() : 0;
	}

	@Override
	public void setPlaybackPosition(String audioFileUrl, int milliseconds)
	{
		obtainItem(audioFileUrl).playbackPosition = milliseconds;
	}

	@Override
	public boolean containsItem(String audioFileUrl)
	{
		return items.containsKey(audioFileUrl);
	}

	@Override
	public boolean isCached(String audioFileUrl)
	{
		return getItem(audioFileUrl).downloaded;
	}

	@Override
	public CacheItem.Status getItemStatus(String audioFileUrl)
	{
		return getItem(audioFileUrl).status;
	}

	@Override
	public String getItemFilePath(String audioFileUrl)
	{
		return getItem(audioFileUrl).filePath;
	}

	@Override
	public String getItemName(String audioFileUrl)
	{
		return getItem(audioFileUrl).name;
	}

	/** A path in the cache folder: the url's hash, so that equal file names of other urls differ, and its file name. */
	@Override
	public String createFilePath(String audioFileUrl)
	{
		// String.hashCode depends only on the text, so the same url always maps to the same path.
		return new File(getAudioCacheDir(), Integer.toHexString(audioFileUrl.hashCode()) + "_"
				+ AudioItem.getFileName(audioFileUrl)).getPath();
	}

	/** Writes the items to a file stream, for AudioCacheSaver. */
	void write(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			out.writeUTF(entry.getKey());
			entry.getValue().write(out);
		}
	}

	/** Reads a map written by write(), for AudioCacheLoader. */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map. Each key is followed by its item's fields,
		// in the order write() emitted them.
		for (int count = in.readInt(); count > 0; count--)
		{
			String audioFileUrl = in.readUTF();
			// Entries go straight into items, so obtainItem and the listener are bypassed, and the
			// returned map has no listener.
			map.items.put(audioFileUrl, CacheItem.read(in));
		}
		return map;
	}

	protected AudioCacheMap(Parcel in)
	{
		// This mirrors writeToParcel: a count, then url and item pairs in the same order.
		for (int count = in.readInt(); count > 0; count--)
		{
			String audioFileUrl = in.readString();
			items.put(audioFileUrl, CacheItem.CREATOR.createFromParcel(in));
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			dest.writeString(entry.getKey());
			entry.getValue().writeToParcel(dest, flags);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
