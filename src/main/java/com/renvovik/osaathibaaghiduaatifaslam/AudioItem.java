package com.renvovik.osaathibaaghiduaatifaslam;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is a file name in the playlist folder of the assets, or an
 * http(s) URL of a remote file or stream.
 */
public class AudioItem implements Parcelable
{
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO_FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The one shared item that stands for no track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** A file of the playlist folder in the assets: the uri has no scheme. */
	public boolean isAsset()
	{
		return uri != null && !uri.contains("://");
	}

	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable()
	{
		return isRemote() && !trackType.isLiveStream();
	}

	/** Same track: the same uri. */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && b != null && Objects.equals(a.uri, b.uri));
	}

	/** The last part of the uri's path. */
	public static String getFileName(String uri)
	{
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
				&& Objects.equals(album, other.album) && Objects.equals(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(uri, title, description, artist, album, year, trackType);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
