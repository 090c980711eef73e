// A stand-in for a SHOUTcast-style stream server (one can't be had here) plus a plain file server, used by the tests and the README's run.
package com.renvovik.osaathibaaghiduaatifaslam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Listens on 127.0.0.1 at a free port, one thread per connection, HTTP/1.0. GET /stream sends the stream data in a loop,
 * paced at the bitrate, for as long as the client stays; GET /7.html answers the status line from the server's own state;
 * any other path serves the file added under it, else 404.
 */
public class StreamServer
{
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> contentTypes = new HashMap<String, String>();
	private final Set<String> listenerAddresses = new HashSet<String>();
	private final Set<Socket> connections = new HashSet<Socket>();
	private ServerSocket serverSocket;
	private String songTitle = "";
	private int maxListeners;
	private int bitrate = 128;
	private byte[] streamData = new byte[4096];
	private int currentListeners;
	private int peakListeners;

	public void start() throws IOException
	{
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() ->
		{
			try
			{
				while (true)
				{
					final Socket socket = serverSocket.accept();
					Thread connection = new Thread(() -> serve(socket));
					connection.setDaemon(true);
					connection.start();
				}
			}
			catch (IOException e)
			{
				// the server socket was closed by stop()
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** Closes the server socket and every open connection, which ends the streams. */
	public synchronized void stop()
	{
		close(serverSocket);
		for (Socket socket : connections)
		{
			close(socket);
		}
	}

	private static void close(java.io.Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
			// closed already
		}
	}

	public synchronized void setSongTitle(String songTitle)
	{
		this.songTitle = songTitle;
	}

	public synchronized void setMaxListeners(int maxListeners)
	{
		this.maxListeners = maxListeners;
	}

	/** @param bitrate in kbit/s; the stream is sent at this rate */
	public synchronized void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public synchronized void setStreamData(byte[] audio)
	{
		this.streamData = audio;
	}

	/** Serves data at http://127.0.0.1:port/path with the given Content-Type. */
	public synchronized void addFile(String path, byte[] data, String contentType)
	{
		files.put("/" + path, data);
		contentTypes.put("/" + path, contentType);
	}

	private void serve(Socket socket)
	{
		synchronized (this)
		{
			connections.add(socket);
		}
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			for (String header = requestLine; header != null && header.length() > 0; header = in.readLine())
			{
				// the headers are read and ignored, up to the empty line
			}
			if (requestLine == null)
				return;
			String path = requestLine.split(" ")[1];
			OutputStream out = socket.getOutputStream();
			if (path.equals("/stream"))
			{
				stream(socket, out);
			}
			else if (path.equals("/7.html"))
			{
				respond(out, "200 OK", "text/html", status().getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				byte[] data;
				String contentType;
				synchronized (this)
				{
					data = files.get(path);
					contentType = contentTypes.get(path);
				}
				if (data != null)
					respond(out, "200 OK", contentType, data);
				else
					respond(out, "404 Not Found", "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away, or stop() closed the connection
		}
		finally
		{
			synchronized (this)
			{
				connections.remove(socket);
			}
			close(socket);
		}
	}

	/** The SHOUTcast status line: current, status, peak, max, unique, bitrate, song title. */
	private synchronized String status()
	{
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
				+ listenerAddresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
	}

	private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException
	{
		String head;
		synchronized (this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(socket.getInetAddress().getHostAddress());
			head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n";
		}
		try
		{
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			while (true)
			{
				byte[] data;
				int rate;
				synchronized (this)
				{
					data = streamData;
					rate = bitrate;
				}
				for (int offset = 0; offset < data.length; offset += 1024)
				{
					int length = Math.min(1024, data.length - offset);
					out.write(data, offset, length);
					out.flush();
					// kbit/s is bits per millisecond
					Thread.sleep(length * 8L / rate);
				}
			}
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
		}
	}

	private static void respond(OutputStream out, String status, String contentType, byte[] body) throws IOException
	{
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
