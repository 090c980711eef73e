package com.renvovik.osaathibaaghiduaatifaslam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of the stream server on the stream URL's host and port. Its body
 * is "current listeners,server status,peak listeners,max listeners,unique listeners,bitrate,song
 * title"; any failure gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
	public interface Listener
	{
		void onStreamInfoReady(StreamInfo info);
	}

	private final Listener listener;

	public StreamInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		StreamInfo info = StreamInfo.empty();
		HttpURLConnection connection = null;
		try
		{
			URL streamUrl = new URL(urls[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			in.close();
			// The song title may hold commas, so the body splits into at most 7 parts.
			String body = out.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
			String[] parts = body.split(",", 7);
			StreamInfo read = new StreamInfo(parts[6]);
			read.currentListeners = Integer.parseInt(parts[0].trim());
			read.serverStatus = Integer.parseInt(parts[1].trim());
			read.peakListeners = Integer.parseInt(parts[2].trim());
			read.maxListeners = Integer.parseInt(parts[3].trim());
			read.uniqueListeners = Integer.parseInt(parts[4].trim());
			read.bitrate = Integer.parseInt(parts[5].trim());
			info = read;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		listener.onStreamInfoReady(info);
	}
}
