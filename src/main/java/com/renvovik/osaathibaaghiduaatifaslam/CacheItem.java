package com.renvovik.osaathibaaghiduaatifaslam;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the audio cache: the state of an audio file's download and of its playback.
 */
public class CacheItem implements Parcelable
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
	}

	private static final CacheItem EMPTY = new CacheItem("");

	public Status status = Status.NONE;
	/** Whether the file at filePath holds the whole download. */
	public boolean downloaded;
	public String filePath = "";
	/** The file name in the url. */
	public String name;
	public int downloadedSize;
	/** The length of the downloaded file, 0 while it is not downloaded. */
	public long fileSize;
	public int playbackPosition;

	public CacheItem(String name)
	{
		this.name = name;
	}

	/** The one shared item that stands for no item; callers must not change it. */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(status.name());
		out.writeBoolean(downloaded);
		out.writeUTF(filePath);
		out.writeUTF(name);
		out.writeInt(downloadedSize);
		out.writeLong(fileSize);
		out.writeInt(playbackPosition);
	}

	static CacheItem read(DataInputStream in) throws IOException
	{
		CacheItem item = new CacheItem("");
		item.status = Status.valueOf(in.readUTF());
		item.downloaded = in.readBoolean();
		item.filePath = in.readUTF();
		item.name = in.readUTF();
		item.downloadedSize = in.readInt();
		item.fileSize = in.readLong();
		item.playbackPosition = in.readInt();
		return item;
	}

	protected CacheItem(Parcel in)
	{
		status = Status.valueOf(in.readString());
		downloaded = in.readInt() != 0;
		filePath = in.readString();
		name = in.readString();
		downloadedSize = in.readInt();
		fileSize = in.readLong();
		playbackPosition = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(status.name());
		dest.writeInt(downloaded ? 1 : 0);
		dest.writeString(filePath);
		dest.writeString(name);
		dest.writeInt(downloadedSize);
		dest.writeLong(fileSize);
		dest.writeInt(playbackPosition);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>()
	{
		@Override
		public CacheItem createFromParcel(Parcel in)
		{
			return new CacheItem(in);
		}

		@Override
		public CacheItem[] newArray(int size)
		{
			return new CacheItem[size];
		}
	};
}
