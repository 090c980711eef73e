package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind it for calls and send it the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports its state, the current track and
 * errors through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	public enum State
	{
		Preparing, Paused, Playing, Stopped
	}

	/**
	 * Where the next prepared track starts, in milliseconds; used once, then 0.
	 */
	public int startPosition;

	private State state = State.Stopped;
	private Playlist playlist;
	private boolean playWhenReady;
	private MediaPlayer player;
	private boolean prepared;

	/**
	 * The track in the player; null while stopped.
	 */
	private AudioItem currentItem;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (getPlayAction().equals(action))
		{
			play(intent.getIntExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TRACK_INDEX", -1));
		}
		else if (getPauseAction().equals(action))
		{
			if (state == State.Playing)
			{
				player.pause();
				setState(State.Paused);
			}
			else if (state == State.Preparing)
			{
				playWhenReady = false;
			}
		}
		else if (getStopAction().equals(action))
		{
			stopPlayer();
		}
		else if (getNextAction().equals(action))
		{
			skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		else if (getPreviousAction().equals(action))
		{
			skipTo(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the track at the index; with no valid index, the playlist's next one. The loaded
	 * track goes on (a paused one resumes) when it is the one asked for.
	 */
	private void play(int index)
	{
		if (playlist != null)
		{
			if (!playlist.isValidIndex(index))
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				index = playlist.getCurrentIndex();
			}
			AudioItem item = playlist.getItem(index);
			playWhenReady = true;
			if (prepared && AudioItem.isSameItem(item, currentItem))
			{
				player.start();
				setState(State.Playing);
			}
			else if (item != null)
			{
				playlist.setCurrentIndex(index);
				playCurrentItem();
			}
		}
	}

	/**
	 * After NEXT or PREVIOUS moved the playlist: a loaded track gives way to the new current
	 * one, and the end of the playlist stops. While stopped only the current track changes; the
	 * state is broadcast again so that clients show the new current track.
	 */
	private void skipTo(boolean moved)
	{
		if (state == State.Stopped)
		{
			sendBroadcast(newBroadcast("com.renvovik.osaathibaaghiduaatifaslam.broadcast.TRACK_CHANGED"));
			setState(State.Stopped);
		}
		else if (moved)
		{
			playWhenReady = true;
			playCurrentItem();
		}
		else
		{
			stopPlayer();
		}
	}

	/**
	 * Opens the playlist's current track and prepares it: an asset from the playlist's folder,
	 * anything else from its url.
	 */
	private void playCurrentItem()
	{
		currentItem = playlist.getCurrentItem();
		prepared = false;
		if (player == null)
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
		{
			player.reset();
		}
		try
		{
			if (currentItem.isAsset())
			{
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
			setState(State.Preparing);
			sendBroadcast(newBroadcast("com.renvovik.osaathibaaghiduaatifaslam.broadcast.TRACK_CHANGED"));
			Intent intent = newBroadcast("com.renvovik.osaathibaaghiduaatifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.NOW_PLAYING_TEXT", getNowPlayingText());
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			fail();
		}
	}

	/**
	 * Stops on a track that can't be played and broadcasts the error.
	 */
	private void fail()
	{
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		stopPlayer();
		Intent intent = newBroadcast("com.renvovik.osaathibaaghiduaatifaslam.broadcast.ERROR");
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void stopPlayer()
	{
		if (player != null)
		{
			player.reset();
		}
		prepared = false;
		currentItem = null;
		setState(State.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (startPosition > 0)
		{
			player.seekTo(startPosition);
			startPosition = 0;
		}
		if (playWhenReady)
		{
			player.start();
			setState(State.Playing);
		}
		else
		{
			setState(State.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			playWhenReady = true;
			playCurrentItem();
		}
		else
		{
			stopPlayer();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast("com.renvovik.osaathibaaghiduaatifaslam.broadcast.STATE_CHANGED");
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.STATE", newState.name());
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.PLAYER_TYPE",
				PodcastPreferences.getPlayerType(this).ordinal());
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public State getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The playlist to play from; its playerState follows the service's state from now on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playerState = state;
		}
	}

	/**
	 * Whether a track that finishes preparing starts playing, or waits paused.
	 */
	public void setPlayWhenReady(boolean playWhenReady)
	{
		this.playWhenReady = playWhenReady;
	}

	/**
	 * Moves the loaded track to the position and broadcasts it.
	 */
	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			Intent intent = newBroadcast("com.renvovik.osaathibaaghiduaatifaslam.broadcast.POSITION_CHANGED");
			intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}

	/**
	 * The current track's title, or its description when it has no title; "" with no track.
	 */
	public String getNowPlayingText()
	{
		String text = "";
		if (currentItem != null)
		{
			text = currentItem.title;
			if (text == null || text.length() == 0)
			{
				text = currentItem.description;
			}
		}
		return text;
	}

	public boolean isTrackLoaded()
	{
		return prepared;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote();
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction()
	{
		return "com.renvovik.osaathibaaghiduaatifaslam.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.renvovik.osaathibaaghiduaatifaslam.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.renvovik.osaathibaaghiduaatifaslam.audio.action.STOP";
	}

	public String getPreviousAction()
	{
		return "com.renvovik.osaathibaaghiduaatifaslam.audio.action.PREVIOUS";
	}

	public String getNextAction()
	{
		return "com.renvovik.osaathibaaghiduaatifaslam.audio.action.NEXT";
	}
}
