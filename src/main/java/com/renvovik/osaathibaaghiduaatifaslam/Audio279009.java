/*
 * Runs a music player screen: a RecyclerView of tracks, play, pause, previous and next buttons,
 * shuffle and repeat indicators, a seek bar, and options and context menus, all driving a bound
 * AudioService. The playlist is either built directly from string-array resources or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through Audio279009_PlaylistManager.
 * That manager reports back through broadcasts to PlaylistManagerReceiver. Player state, position
 * and title changes arrive through AudioServiceReceiver; the service binding and all three
 * receivers are set up in onStart and released in onStop. Shuffle and repeat modes live in a
 * shared preference file and are pushed to both the local playlist and the service's copy.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player activity with a track list and music controls.
 */
public class Audio279009 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnCreateTrackContextMenuListener {

	/**
	 * Decides whether a parent activity can be reached from this one.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Dialog ids for showDialog. DIALOG_TRACK_INFO is built in onCreateDialog and filled with the
	 * track fields in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Indeterminate progress dialog shown while track details are fetched; preparing it in
	 * onPrepareDialog is what starts the fetch task.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id selects the action in onContextItemSelected, while the menu item's own id
	 * carries the track's list index, as added in onCreateTrackContextMenu.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Download groups: 11 downloads with the AUTOPLAY extra set to true, 12 downloads with it
	 * false, and 13 cancels a download that is running.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Builds the screen in this order: inflate the music controls, wire the buttons, set up the
	 * list, find this activity's index, restore saved view state, then load, expand or build the
	 * playlist unless the playlist manager is already busy with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set activity title
		setToolbarTitle(R.string.Audio279009_activity_title);

		// setup music control buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub's layout is replaced by music_controls. With NO_ID as the inflated id, the
			// inflated root keeps the id it has in that layout, and inflate puts it in place of
			// the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
			{
				// no controls were included, so hide the include area
				stub.setVisibility(View.GONE);
			}
		}

		// set our button click handlers
		if (playButton == null)
		{
			// The play and pause buttons are looked up only when not cached yet;
			// updatePlayPauseButtons uses the same lazy lookup, so either method may be the one
			// that finds them.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		// Prev, next, shuffle and repeat are looked up here only to attach the click listener and
		// are not kept; any that the inflated layout lacks are skipped.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The vertical LinearLayoutManager is kept in layoutManager because savePlaybackState and
		// refreshAdapter use it to store and restore the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get index
		if (activityIndex == -1)
		{
			// Finds this class among the entries of activity_000_classes by prefixing each with
			// the package name; for example, if entry 1 plus the prefix equals this class's name,
			// activityIndex becomes 1. With no match it stays -1, and that value is what
			// getActivityTitle receives when share text falls back to the activity title.
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String self = getClass().getName();
			String prefix = getPackageName() + ".";
			int len = activities.length;
			for (int i = 0; i < len; ++i)
			{
				String name = prefix + activities[i];
				if (self.equals(name))
				{
					activityIndex = i;
					break;
				}
			}
		}

		// restore view state
		boolean queuedTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Each key read here is written by onSaveInstanceState under the same name, so a key
			// must be renamed in both places together. A restored pendingTrackInfoItem means a
			// track info fetch was still under way.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				queuedTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Restoring the title through setTrackTitleText also stores it back into
				// statusText.
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// load playlist (or its placeholder), if necessary
		refreshPending = false;

		// unless the playlist manager is already busy, load or build the playlist
		if (!Audio279009_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists go through the manager service: the saved JSON file is
			// requested here, and the outcome arrives later as a PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				// needRefreshAction keeps the refresh item in the options menu; see
				// onCreateOptionsMenu.
				needRefreshAction = true;
				// A maximum age of 0 is passed instead of a day while the track info dialog is
				// showing or being fetched.
				long maxAgeMillis = showingTrackInfo || queuedTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				loadSavedPlaylist(maxAgeMillis);
			}
			else
			{
				// On the non-expandable path the playlist is built synchronously from four
				// resource string arrays, with the shuffle and repeat modes read from preferences,
				// and shown at once with no broadcast round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio279009/playlist_764059_679314_279009";
				builder.state = Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;
				Resources res = getResources();
				String[] trackFiles = res.getStringArray(R.array.Audio279009_track_files);
				String[] trackTitles = res.getStringArray(R.array.Audio279009_track_titles);
				String[] trackDescriptions =
						res.getStringArray(R.array.Audio279009_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio279009_track_types);
				builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// ownerClassName is one of the fields syncPlaylistWithService compares when it
				// decides whether the service holds the same playlist.
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// A restored instance keeps the flags read from the bundle; only a fresh start
			// re-reads whether the playlist is expandable while the manager is busy.
			if (savedInstanceState == null)
			{
				// for fresh starts only when expansion is in progress, check expandable flag
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// Were we in the middle of refreshing the playlist?
			if (Audio279009_PlaylistManager.isExpanding(this))
			{
				// Either expands the refresh action view now or, if the menu does not exist yet,
				// sets startProgressWhenReady so onCreateOptionsMenu starts it later.
				startRefreshAnimation();
			}
		}

		// allow the user to control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load the content ad
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyColorScheme take the active color from the toolbar theme rather
		// than from a swatch.
		applyColorScheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingTrackInfoItem is saved only while a fetch is pending; without it the bundle
		// yields null in onCreate and no fetch is resumed.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The dialog's scroll position is read only while the track info dialog is showing;
			// otherwise no TrackInfoScrollY key is written and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// These flags let a recreated activity restart the refresh animation, keep the refresh
		// menu item and skip re-checking expandability.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Text shown in the track info dialog. It is filled by the track info listener or by
	 * showTrackInfo, saved across recreation, and read by onPrepareDialog, which hides any section
	 * whose value is empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void applyColorScheme(int swatchColor)
	{
		// A swatch of -1 means none. The active color then comes from the toolbar_theme
		// attribute's color scheme, and it stays unchanged when that attribute does not resolve
		// (id 0).
		if (swatchColor == -1)
		{
			int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getColorScheme(this, attrId));
			}
		}
		else
		{
			activeColor = swatchColor;
		}
		// The inactive color starts equal to the active one and is replaced only when the theme
		// attribute resolves. It tints the shuffle and repeat indicators, while every other
		// control here uses the active color.
		inactiveColor = activeColor;
		int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getColorScheme(this, attrId),
					activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// restore saved player type preference
		playerType = PodcastPreferences.getPlayerType(this);

		// start service
		if ((!serviceBound) && (!serviceStartRequested))
		{
			// serviceStartRequested blocks a second bind while the first is still connecting;
			// onStop clears it together with serviceBound after unbinding.
			serviceStartRequested = true;
			Intent intent = new Intent("com.renvovik.osaathibaaghiduaatifaslam.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the result of the bind arrives in
			// playerConnection.onServiceConnected.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// set up the broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver field also acts as the registered flag: it is non-null only between
			// registration here and unregistration in onStop, so onStart never registers the same
			// receiver twice.
			IntentFilter intentFilter = new IntentFilter("com.renvovik.osaathibaaghiduaatifaslam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the seek bar from the service if it is already bound; before binding,
		// updateSeekBar just disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position, player state and current track are written on every pause so that
		// refreshAdapter can scroll back later.
		savePlaybackState();
		// Reset here and set again in onRetainCustomNonConfigurationInstance, which the framework
		// calls when the activity is being recreated for a configuration change.
		retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// remember that the activity is being recreated for a configuration change
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void stopRefreshAnimation() {
		// Collapsing the refresh action view ends the animation; clearing startProgressWhenReady
		// also cancels a start that is still waiting for the menu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track's list index and the group id the action, as set by menu.add in
		// onCreateTrackContextMenu. An id of -1 or an unknown group goes to the superclass.
		boolean result = true;
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_GROUP_RINGTONE:
					// Sound actions need two grants in turn: system write-settings first (checked
					// only on API level 23 and later), then external storage. setAsSound runs only
					// after both are in place.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestStoragePermissionForSound(REQUEST_STORAGE_PERMISSION_RINGTONE, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, menuItemIndex);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled)
					{
						if ( canWriteSystemSettings() )
						{
							requestStoragePermissionForSound(REQUEST_STORAGE_PERMISSION_NOTIFICATION, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, menuItemIndex);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						// Share builds text for the selected track with describeTrack and sends it
						// as plain text; a null playlist or item shows an error toast instead.
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null)
							{
								String shareText = describeTrack(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
											ActivityUtils.getActivityTitle(this, activityIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmMenuEnabled)
					{
						if (canWriteSystemSettings())
						{
							requestStoragePermissionForSound(REQUEST_STORAGE_PERMISSION_ALARM, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, menuItemIndex);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							audioItem.trackType.isLiveStream();
							// The item is kept in pendingTrackInfoItem because onPrepareDialog for
							// the progress dialog reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							// if the item is a downloadable track that is not a live stream, download it
							if ((audioItem.isDownloadable() == true) &&
									(audioItem.trackType.isLiveStream() == false))
							{
								// With the cache service bound, the download is requested
								// directly. Otherwise a DOWNLOAD intent is started, and its
								// AUTOPLAY extra matches the third downloadAudio argument: true
								// here, false for MENU_GROUP_DOWNLOAD.
								if (cacheService != null)
								{
									cacheService.downloadAudio(audioItem.uri,
											false, true);
								}
								else
								{
									Intent intent = new Intent(
											"com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							// if the item is a downloadable track that is not a live stream, download it
							if ((audioItem.isDownloadable() == true) &&
									(audioItem.trackType.isLiveStream() == false))
							{
								if (cacheService != null)
								{
									cacheService.downloadAudio(audioItem.uri,
											false, false);
								}
								else
								{
									Intent intent = new Intent(
											"com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							// A cancel is sent only while the cache reports the track as
							// DOWNLOADING; other states, an empty uri or a missing cache are
							// ignored. The cancel goes to FileDownloader through the cache
							// service's context.
							AudioCacheService service = cacheService;
							String uri = audioItem.uri;
							if (service.cache != null && uri != null && uri.length() > 0)
							{
								CacheItem.Status status = service.cache.getItemStatus(uri);
								if (status == CacheItem.Status.DOWNLOADING)
								{
									Intent intent = new Intent(
											"com.renvovik.osaathibaaghiduaatifaslam.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI", uri);
									service.startService(intent);
								}
							}
						}
					}
					break;

				case MENU_GROUP_PLAY:
					// Play and resume both go through playTrack, which hands this playlist to the
					// service and starts the chosen index.
					playTrack(menuItemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_RESUME:
					playTrack(menuItemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE:
					// Pause acts only when the service is playing this playlist and the chosen row
					// is its current track; any other row leaves playback alone. Stop below
					// follows the same rule.
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean currentPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist());
							if ((currentPlaylist == true) &&
									(playlist.isCurrentIndex(menuItemIndex)))
							{
								audioService.startPosition = 0;
								audioService.setPlayWhenReady(false);
								startService(
										new Intent(audioService.getPauseAction(), null,
												this, audioService.getClass()));
							}
						}
					}
					break;

				case MENU_GROUP_STOP:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean currentPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist());
							if ((currentPlaylist == true) &&
									(playlist.isCurrentIndex(menuItemIndex)))
							{
								audioService.startPosition = 0;
								audioService.setPlayWhenReady(false);
								startService(
										new Intent(audioService.getStopAction(), null,
												this, audioService.getClass()));
							}
						}
					}
					break;

				case MENU_GROUP_RESET_POSITION:
					if (audioService != null)
					{
						if (playlist != null)
						{
							// For the service's current track the player is also seeked to 0; for
							// any other track only the cache's stored position is reset.
							// currentPlaylist is reused as a changed flag, so the list redraws
							// only when something was reset.
							boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if ((currentPlaylist == true) &&
									(playlist.isCurrentIndex(menuItemIndex)))
							{
								audioService.startPosition = 0;
								audioService.setPlayWhenReady(false);
								audioService.seekTo(0);
								currentPlaylist = true;
								if (cacheService != null)
								{
									cacheService.setPlaybackPosition(
											playlist.getUri(menuItemIndex), 0);
								}
							}
							else
							{
								currentPlaylist = false;
								if (cacheService != null)
								{
									cacheService.setPlaybackPosition(
											playlist.getUri(menuItemIndex), 0);
									currentPlaylist = true;
								}
							}
							if (currentPlaylist)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				case MENU_GROUP_DELETE:
					if (playlist != null)
					{
						// Delete removes the cached copy, either directly through the bound cache
						// service or through a DELETE intent.
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteAudio(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.renvovik.osaathibaaghiduaatifaslam.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Handle destroying the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the track info task and dropping the pending item ends any fetch started for
		// this instance.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio279009_activity_title);
	}

	/**
	 * Returns "audio_event": the lowercased type name with "_event" appended.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Detail activities should _not_ return true.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * isParentReachable() tells us whether we're functioning as a top-level activity or not.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Get the list of parent activities that include us.
	 * 
	 * @return A String array of class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// This is the same array that onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestart() {
		// After the activity returns from the stopped state, the manager's saved status is read
		// again. EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and
		// any other status leaves the playlist as it is. Non-expandable playlists are never
		// reloaded here.
		super.onRestart();

		// reload the playlist in case it changed while the activity was stopped
		if (playlistExpandable)
		{
			AdLoader.reload();
			PlaylistStatus playlistStatus =
					Audio279009_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written to file on each stop unless the manager is already saving or
		// expanding it.
		if ((playlistExpandable) && (Audio279009_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylistToFile();
		}

		// kill the cache service sync task
		if (cacheSyncTask != null)
		{
			// The sync task holds a reference to the activity, so it is cancelled here; its loops
			// check isCancelled before each track.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (this.serviceBound)
		{
			// Unbinding clears both flags so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// unregister the broadcast receivers
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view and seek bar makes setTrackTitleText and updateSeekBar
		// look them up again; updateSeekBar treats a null titleView as the cue to refresh the
		// title from the service.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none, so the controls keep their background. applyColorScheme then
		// receives textColor and takes the theme path if that is also -1.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Connection to the AudioService that plays the tracks.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service reference and serviceBound are set first because updateSeekBar and the
			// playlist checks below read them.
			ServiceBinder theBinder = (ServiceBinder) binder;
			audioService =
					(AudioService) theBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// see if the service is in need of some action
			AudioService.State serviceState =
					audioService.getState();
			// A paused service starts the blinker that flashes the current time; the running flag
			// keeps the runnable from being posted twice.
			if (serviceState == AudioService.State.Paused)
			{
				// blink the tracker, if we're actually paused
				if (blinker != null)
				{
					if (!blinker.running)
					{
						blinker.handler.postDelayed(blinker.blinkRunnable,
								blinker.delay);
						blinker.running = true;
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist =
							audioService.getPlaylist();
					// Reconciles the two playlists. An empty service is given ours without
					// starting playback. A service holding the same playlist lends us its
					// instance, so the service, this activity and the adapter all share one
					// object. A different playlist in the service is left untouched.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// the service has no playlist; we "load" it by giving it ours
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
					}
					else
					{
						// the service has a playlist; check whether it is the same one as ours
						boolean same = playlist.isSamePlaylist(servicePlaylist);
						if (same)
						{
							// it's the same; adopt the service's instance of it
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);

							// hook the adapter to our active playlist in the service
							PlaylistAdapter adapter =
									(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// refreshPending asks for track 0 to start once the service is available.
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			// The icons are refreshed from the modes stored in preferences, not from either
			// playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder theBinder = (ServiceBinder) binder;
			cacheService =
					(AudioCacheService) theBinder.serviceRef.get();
			cacheBound = true;

			// Points the cache service at this activity's cache file. It loads the file when
			// nothing is loaded. When another file is loaded, it records this file in
			// pendingLoadFileName and asks the service to save the current one. When ours is
			// already loaded, it clears pendingLoadFileName.
			AudioCacheService service = cacheService;
			if ("Audio279009_cache.dat".length() > 0)
			{
				String currentLoadedFileName = service.cacheFileName;
				if ((currentLoadedFileName == null) || (currentLoadedFileName.length() == 0))
				{
					service.loadCache("Audio279009_cache.dat");
				}
				else if (!"Audio279009_cache.dat".equals(currentLoadedFileName))
				{
					// the service is ready, but it has a different cache loaded
					service.pendingLoadFileName = "Audio279009_cache.dat";
					service.saveCache(currentLoadedFileName);
				}
				else
				{
					// the service has the correct cache loaded
					service.pendingLoadFileName = "";
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * This is the broadcast listener for the AudioService. It receives event broadcasts from the
	 * service so that we can properly update our display as required.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback started by another screen never moves these controls.
			if (!isServicePlayingPlaylist())
			{
				return;
			}

			if ("com.renvovik.osaathibaaghiduaatifaslam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.STATE");
				intent.getIntExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of an AudioService.State constant;
				// valueOf throws for null or for any other text.
				switch (AudioService.State.valueOf(stateName))
				{
					// Preparing shows the pause button, stops any blinking, and resets the bar and
					// time to zero until playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								// make sure we're not blinking, and show the time
								blinker.handler.removeCallbacks(blinker.blinkRunnable);
								blinker.running = false;
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Paused:
						// show the play button and not the pause button
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (!blinker.running)
							{
								blinker.handler.postDelayed(blinker.blinkRunnable,
										blinker.delay);
								blinker.running = true;
							}
						}
						break;

					case Playing:
						// show the pause button and not the play button
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								// make sure we're not blinking, and show the time
								blinker.handler.removeCallbacks(blinker.blinkRunnable);
								blinker.running = false;
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Stopped:
						// if the seek bar is null, attempt to find and hook it
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// hide the pause button and show the play button
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								// make sure we're not blinking, and show the time
								blinker.handler.removeCallbacks(blinker.blinkRunnable);
								blinker.running = false;
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null)
						{
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack))
							{
								setTrackTitleText("");
							}
						}
						break;

					default:
						break;
				}
				// Row views are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The SEEK_POSITION extra is the new progress value, 0 if absent; nothing
					// happens while no seek bar is cached.
					int newPosition = intent.getIntExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped and the title is not already showing no_track.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.State.Stopped && statusText != null)
						{
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack))
							{
								text = "";
							}
						}
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a missing message leaves the title as
				// it is.
				String errorMessage =
						intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * This is the broadcast listener for the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Posts work from background callbacks to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * This is the broadcast listener for the PlaylistManager. It receives event broadcasts from
	 * the playlist manager so that we can properly update our display as required.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{

				// playlistInService is computed against the playlist held before the replacement
				// below: it is true when the service has no playlist or holds the same one.
				boolean playlistInService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are read before the playlists are switched and are then forced
				// onto the loaded one, so the current shuffle and repeat settings override those
				// saved in the file.
				Playlist.RepeatMode origRepeatMode = getRepeatMode();
				Playlist.PlaylistMode origPlaylistMode = getShuffleMode();

				// The manager hands over its result through its static current playlist; a null
				// result leaves everything unchanged.
				Playlist savedPlaylist = Audio279009_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = origRepeatMode;
					playlist.playlistMode = origPlaylistMode;

					// hook the service to our active playlist
					syncPlaylistWithService(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save the playlist to make sure restored order and selected track are saved
					savePlaylistToFile();

					// if the playlist is still in the service, we need to update the service
					if (playlistInService)
					{
						// When syncPlaylistWithService returned early without handing the playlist
						// over, this still gives the service the loaded playlist as long as
						// playlistInService was true.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// After a load, a paused service is shown again with the blinking time, as in
					// onServiceConnected.
					if (audioService != null && isServicePlayingPlaylist() == true)
					{
						// if we are paused, show the blinker
						AudioService.State serviceState =
								audioService.getState();
						if (serviceState == AudioService.State.Paused)
						{
							// blink the tracker, if we're actually paused
							if (blinker != null)
							{
								if (!blinker.running)
								{
									blinker.handler.postDelayed(blinker.blinkRunnable,
											blinker.delay);
									blinker.running = true;
								}
							}
						}
					}
				}
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the playlist is expanded from the
				// resources instead.
				expandPlaylist();
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{

				// Same steps as PLAYLIST_LOADED, except that the file is not saved again and the
				// seek bar is not refreshed. The refresh animation stops even when no playlist
				// came back.
				boolean playlistInService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode origRepeatMode = getRepeatMode();
				Playlist.PlaylistMode origPlaylistMode = getShuffleMode();
				Playlist savedPlaylist = Audio279009_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = origRepeatMode;
					playlist.playlistMode = origPlaylistMode;

					// hook the service to our active playlist
					syncPlaylistWithService(playlist);

					// reset the adapter dataset and update the list
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// if the playlist is still in the service, we need to update the service
					if (playlistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect, which is to end the refresh animation.
				String status = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the service. If the service plays a different copy of it, the
	 * service's current track is looked up in the new playlist and made current there.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service has no playlist
		// yet, the new one is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// samePlaylist compares the activity's playlist field with the service's. The
				// identical object counts; otherwise each listed field must match, including the
				// item and shuffle-order lists, through ObjectUtils.equal.
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean samePlaylist;
				if (current == servicePlaylist)
				{
					samePlaylist = true;
				}
				else if (current != null)
				{
					samePlaylist = ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
							&& ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
							&& ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
							&& ObjectUtils.equal(servicePlaylist.folder, current.folder)
							&& ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode)
							&& ObjectUtils.equal(servicePlaylist.title, current.title)
							&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
							&& ObjectUtils.equal(servicePlaylist.items, current.items)
							&& ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
				}
				else
				{
					samePlaylist = false;
				}

				if (!samePlaylist)
				{
					// When the two differ, the new playlist must still pass isSamePlaylist against
					// the service's; otherwise the method returns and the service keeps its own
					// playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the playing item is searched for in the new playlist,
					// first by equals, then by uri ignoring case; for example, a playing uri
					// Track.MP3 matches an entry track.mp3 at position 4, giving ordinal 4.
					int ordinal = servicePlaylist.getCurrentIndex();
					if (ordinal == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(ordinal),
							audioService.getCurrentItem()))
					{
						// find the service's current track in the new playlist
						AudioItem serviceTrack = audioService.getCurrentItem();
						ordinal = -1;
						if (serviceTrack != null)
						{
							if (newPlaylist.items != null)
							{
								int audioCount = newPlaylist.items.size();
								for (int i = 0; i < audioCount; i += 1)
								{
									if (serviceTrack.equals(newPlaylist.items.get(i)))
									{
										ordinal = i;
										break;
									}
								}
							}
							if (ordinal == -1)
							{
								String uri = serviceTrack.uri;
								if (newPlaylist.items != null && uri != null)
								{
									int audioCount = newPlaylist.items.size();
									for (int i = 0; i < audioCount; i += 1)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											ordinal = i;
											break;
										}
									}
								}
							}
						}
					}
					// ordinal is -1 after a failed search; the new playlist's index changes only
					// when isValidIndex accepts the value.
					if (newPlaylist.isValidIndex(ordinal))
					{
						newPlaylist.setCurrentIndex(ordinal);
					}
				}
				// The new playlist takes the service's player state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * This is the broadcast listener for the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Called when a track in the list is selected.
	 * 
	 * @param index
	 *            The list ordinal position of the track that was selected.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		// Negative positions are ignored; any other index goes to playTrack, which checks it again
		// against the adapter's playlist.
		if (index >= 0)
		{
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Build the context menu for a track in the list.
	 *
	 * @param menu
	 *            The context menu in which to insert menu items that are appropriate.
	 * @param index
	 *            The list ordinal position of the track that was selected.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Entries are added only for a valid index, and each uses the index as its item id so
		// onContextItemSelected can find the track. The track info entry needs a non-null item,
		// and the ringtone entry also needs a phone with voice telephony.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					String title = item.title;
					menu.setHeaderTitle(title);
					menu.add(MENU_GROUP_TRACK_INFO, index, 0,
							R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneMenuEnabled) && hasVoiceTelephony())
				{
					menu.add(MENU_GROUP_RINGTONE, index, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(MENU_GROUP_SHARE, index, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Handle click events for the views we are interested in.
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// start playing using the current playlist
				if (audioService != null)
				{
					// Play hands this playlist to the service before sending the play action,
					// starting from the playlist's current index (0 without a playlist); the click
					// does nothing while the service is not bound.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int startOrdinal = 0;
					if (playlist != null)
					{
						startOrdinal = playlist.getCurrentIndex();
					}
					intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TRACK_INDEX", startOrdinal);
					intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// when the service isn't playing our playlist, let the previous button
				// operate on the playlist rather than on the service
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						// The redraw shows the moved current row; nothing is played.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// when the service isn't playing our playlist, let the next button operate
				// on the playlist rather than on the service
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// toggle to the next playlist setting (shuffle on/off)
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					// Based on the stored mode: SEQUENTIAL switches to SHUFFLE, and any other mode
					// switches back to SEQUENTIAL.
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// toggle to the next repeat setting (off, one track, all tracks)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
				// each new state.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle create options menu events.
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * 
	 * @return true for the menu to be displayed; if you return false
	 *         it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed when sharing is off.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A start request made before
		// the menu existed (startProgressWhenReady) is carried out now that refreshMenuItem is
		// known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handle prepare options menu events. Display checkbox icons for view menu items.
	 * 
	 * @param menu
	 *            The options menu as last shown or first initialized by
	 *            onCreateOptionsMenu().
	 * @return true to display the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;

		// Each time the menu is prepared, the submenu entries matching the stored shuffle and
		// repeat modes are checked; an unknown repeat mode checks the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;

				switch (repeatMode)
				{
					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}

				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle options menu item clicks; items not consumed here go to the superclass.
	 * 
	 * @param item
	 *            The selected item.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed, true to
	 *         consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for the shuffle items, so after the mode is set they are also passed
		// to the superclass.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				// turn on shuffle mode
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				// turn off shuffle mode
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				// switch to repeat single
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				// switch to repeat off
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				// switch to repeat all
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
			{
				// save the list state, then expand the playlist again
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.share:
			{
				String trackTitle = "";
				String shareText = "";

				// With a track loaded in the service, the text comes from the now-playing title
				// (skipping the no_track text), plus the uri when the item is remote. Otherwise
				// the playlist's current item is described. Empty text falls back to the activity
				// title.
				if (audioService != null && audioService.isTrackLoaded())
				{
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						String noTrackText = getString(R.string.no_track);
						if (!trackTitle.equals(noTrackText))
						{
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem audioItem =
							audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						int ordinal = playlist.getCurrentIndex();
						if (ordinal != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							shareText = describeTrack(currentItem);
						}
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							ActivityUtils.getActivityTitle(this, activityIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
			}
			break;

			case R.id.goto_current_track:
			{
				// This item only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				// Stop counts as handled even when the service is not bound.
				handled = true;
				break;

			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Retrieve a String description of a track, for sharing, suitable for
	 * presentation to the user.
	 *
	 * @param item
	 *            The audio track for which to retrieve the description.
	 *
	 * @return A String description of the track.
	 */
	private String describeTrack(AudioItem item) {
		// Builds title (artist, album, year) from the non-empty parts only, appends the uri for
		// remote items, and passes the result into the listening_to format. For example, title
		// Song, artist A, no album and year 1999 give Song (A, 1999). An untitled item uses its
		// uri, and a null item passes an empty string to the format.
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				result = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				if (useArtist || useAlbum || useYear)
				{
					result += " (";
					if (useArtist)
					{
						result += artist;
						if (useAlbum)
						{
							result += ", " + album;
						}
						if (useYear)
						{
							result += ", " + year;
						}
					}
					else if (useAlbum)
					{
						result += album;
						if (useYear)
						{
							result += ", " + year;
						}
					}
					else if (useYear)
					{
						result += year;
					}
					result += ")";
				}
				if (item.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Set the main content view.
	 */
	@Override
	protected void setContentView() {
		// audio_main must contain the views looked up in onCreate, including recycler, which is
		// used there without a null check.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Create and return a new dialog.
	 *
	 * @param id
	 *            The index of the dialog to be shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				result = builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both OK and cancel clear showingTrackInfo, which onPrepareDialog
								// requires before it fills the view and which is saved across
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the managed dialog so
						// that it is built fresh next time; with no task running, the cancel does
						// nothing more.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				result = progressDialog;
				break;
			}

			default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Fill in the track info dialog, or start fetching the track info for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Fills the view from the track fields. The title falls back to track_has_no_title.
			// Each other section's heading, line and text are shown only when its value is
			// non-empty and are otherwise set to GONE.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackTitle != null && trackTitle.length() > 0)
					{
						titleText.setText(trackTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// pendingTrackInfoItem picks the track. Live streams fetch stream info only when
			// isNewErrorHtml accepts the uri, and otherwise show the item's own data; other tracks
			// read their tags from the asset or from the remote uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					if (isNewErrorHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask.Listener streamInfoListener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfoReady(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(final String title, final String artist,
								final String album, final String year) {
							// The listener clears the task and pending item at once, then posts
							// the dialog swap to the handler: remove the progress dialog, store
							// the tags with the item's title as fallback, and show
							// DIALOG_TRACK_INFO.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackTitle = (title != null && title.length() > 0) ? title : item.title;
										trackArtist = artist;
										trackAlbum = album;
										trackYear = year;
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try
						{
							// Asset paths are resolved inside the playlist's folder when it has
							// one; for example, folder f and uri t.mp3 open f/t.mp3.
							String fileName = item.uri;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still produces a dialog with the
							// item's own title and description, through showTrackInfo with empty
							// stream info.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Show a confirmation dialog with OK and Cancel buttons.
	 *
	 * @param message
	 *            The confirmation message.
	 * @param okListener
	 *            The listener for the buttons.
	 * @param cancelListener
	 *            The listener for cancelling the dialog.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The negative button shares okListener; the callers' switch treats any button other than
		// BUTTON_POSITIVE as a decline and clears the pending request.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener);

		// set the cancel button and listener
		builder.setNegativeButton(android.R.string.cancel, okListener);
		AlertDialog alert = builder.setOnCancelListener(cancelListener).create();
		alert.show();
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfigChange = false;

	/**
	 * When true, refreshAdapter or onServiceConnected starts track 0 and then clears the flag.
	 */
	private boolean refreshPending;

	private boolean isServicePlayingPlaylist() {
		// True only with a bound service and a playlist that isSamePlaylist matches to the
		// service's; AudioServiceReceiver, the prev and next buttons, and the seek bar are all
		// gated on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Ask the SetRingtoneService to use a track as a system sound.
	 *
	 * @param index
	 *            The list ordinal position of the track.
	 * @param ringtoneType
	 *            The type of ringtone to set.
	 */
	private void setAsSound(int index, int ringtoneType) {
		// Requires mounted external storage. Live streams are refused, and a ringtone also needs
		// voice telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
		// the RingtoneManager type, and its outcome broadcasts reach SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(Audio279009.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio279009.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Audio279009.this, SetRingtoneService.class);
						intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast
							.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		String name;
		// Only the three RingtoneManager types used by this class have names; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void refreshAdapter() {
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps the same adapter object.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				// update existing adapter instead of building a new one from scratch
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// scroll the list to the previously saved position for this activity
			int listIndex = 0;
			// This activity's private file, where savePlaybackState writes "listIndex".
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// listIndex is the first fully visible row stored by savePlaybackState, or 0 if
				// nothing was saved.
				listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending)
			{
				if (playlist != null && audioService != null)
				{
					// A pending refresh starts track 0 only when the service is stopped, or is
					// paused on another playlist. The flag is cleared only when both a playlist
					// and a service exist.
					boolean servicePlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !servicePlaylist))
					{
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	private void expandPlaylist() {
		// Builds an empty placeholder with this activity's folder, modes and owner, and hands it
		// to the manager through setCurrentPlaylist. The intent carries the ids of the four track
		// arrays, the output file name and SAVE_AFTER_EXPANDING set to true. The expanded playlist
		// returns through the PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio279009_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		String folderName = "Audio279009/playlist_764059_679314_279009";
		builder.folder = folderName;
		builder.loadMode =
				Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();

		Audio279009_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio279009_track_files);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio279009_track_titles);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio279009_track_descriptions);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio279009_track_types);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.FILENAME",
				"Audio279009_playlist.json");
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up once and cached; the call does nothing when the layout lacks
		// time_current.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String title) {
		// statusText records every title passed here, even when no view exists, so
		// onSaveInstanceState can restore it.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is kept in startProgressWhenReady until
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void playTrack(int trackIndex) {
		// Sets the playlist's current index first, then looks the track up through the adapter's
		// playlist; nothing is sent when that item is missing or the service is not bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			if (adapter.playlist != null)
			{
				audioItem = adapter.playlist.getItem(trackIndex);
			}
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing titleView makes the next updateSeekBar fetch the now-playing title from
				// the service.
				titleView = null;

				// start a connection to the service, so we can have continuous updates
				if (!serviceBound)
				{
					serviceStartRequested = true;
					// If not yet bound, the play intent itself is used to bind, and
					// onServiceConnected then updates the seek bar.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call, since onStop drops it. It is enabled only while
		// the service plays this playlist. Its maximum is the duration, a position of -1 shows 0
		// and 0:00, and while playing, progressUpdater is posted to run one second later.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					if (this.titleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition =
							audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String timeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration =
							audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A user drag seeks only while the service plays this playlist, but the time text
				// follows the thumb in either case.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null))
						{
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when isPlaying is true and the service is on this playlist; in every
		// other case play shows, so the two buttons are never visible at the same time.
		boolean servicePlaying = isPlaying && isServicePlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (servicePlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (servicePlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		// Reads the mode from the preference file shared with setShuffleMode, defaulting to
		// SEQUENTIAL. valueOf throws for an unknown stored name, so the fallbacks to the playlist,
		// the service and SEQUENTIAL run only when no preferences object is returned.
		SharedPreferences prefs = getSharedPreferences("com.renvovik.osaathibaaghiduaatifaslam.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		// Same lookup as getShuffleMode, for the repeat mode, with OFF as the default.
		SharedPreferences prefs = getSharedPreferences("com.renvovik.osaathibaaghiduaatifaslam.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// SHUFFLE only recolors the existing drawable with the active color; every other mode
			// puts back the plain shuffle drawable with the inactive color.
			switch (playlistMode)
			{
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so ALL_TRACKS ends up
					// tinted with activeColor.
					repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// ONE_TRACK swaps in the repeat-one drawable; OFF and unknown modes use the
					// plain drawable with the inactive color.
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.PlaylistMode mode, final String toastString) {
		Playlist currentClientPlaylist = null;
		Playlist currentServicePlaylist = null;

		// The local playlist is reshuffled on every switch to SHUFFLE; switching to SEQUENTIAL
		// only changes the mode.
		if (playlist != null)
		{
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			currentServicePlaylist = audioService.getPlaylist();
		}
		if (currentServicePlaylist != null)
		{
			currentServicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				boolean preserveShuffleOrder = false;
				currentClientPlaylist = playlist;
				// The service's copy receives the local shuffle order when the service has no
				// items or both lengths match, so both sides step through the same order. For
				// example, 5 order entries and 5 service items are copied, while 6 service items
				// get a fresh shuffle of their own.
				if (currentClientPlaylist != null &&
						currentClientPlaylist.shuffleOrder != null)
				{
					if ((currentServicePlaylist.items == null) ||
							(currentServicePlaylist.items.size() == 0) ||
							(currentClientPlaylist.shuffleOrder.size() == currentServicePlaylist.items.size()))
					{
						// if the client-side playlist has a shuffle order, move it to the service
						currentServicePlaylist.shuffleOrder =
								new ArrayList<>(currentClientPlaylist.shuffleOrder);
						preserveShuffleOrder = true;
					}
				}
				if (!preserveShuffleOrder)
				{
					currentServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// save the playlist mode in the preferences, for playlist activities without a current
		// playlist
		SharedPreferences prefs = getSharedPreferences("com.renvovik.osaathibaaghiduaatifaslam.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes the preference file before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, final String toastString) {
		// The repeat mode goes to the service, the local playlist, the icon and the shared
		// preference file, in that order; a toast shows only for non-empty text.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// save the repeat mode in the preferences, for playlist activities without a current playlist
		SharedPreferences prefs = getSharedPreferences("com.renvovik.osaathibaaghiduaatifaslam.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Save the list position and the playlist state (player state and current track).
	 */
	private void savePlaybackState()
	{
		// Nothing is saved without a layout manager. NO_POSITION (no fully visible row) is stored
		// as 0. playerState and currentTrack are written only with a playlist, whose playerState
		// must then be non-null because its name is taken.
		int firstVisibleItem = 0;
		if (layoutManager != null)
		{
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						String playerState = playlist.playerState.name();
						editor.putString("playerState", playerState);
						int ordinal = playlist.getCurrentIndex();
						editor.putInt("currentTrack", ordinal);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Save the current playlist to disk, in JSON format.
	 */
	private void savePlaylistToFile()
	{
		// The playlist reaches the manager through the static setCurrentPlaylist, not through the
		// intent; only the file name travels in the extras.
		Intent intent = new Intent("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.SAVE", null,
				this, Audio279009_PlaylistManager.class);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.FILENAME",
				"Audio279009_playlist.json");
		Audio279009_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Start loading the saved JSON format of the playlist from disk.
	 */
	private void loadSavedPlaylist(long maxAgeMillis) {
		// maxAgeMillis is sent as MAX_AGE_MILLISECS; the outcome comes back to
		// PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.renvovik.osaathibaaghiduaatifaslam.Audio279009.PlaylistManager.action.LOAD", null,
				this, Audio279009_PlaylistManager.class);
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.FILENAME",
				"Audio279009_playlist.json");
		intent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * These codes serve both as the storage permission request code and as the pending sound type;
	 * requestStoragePermissionForSound and onRequestPermissionsResult map them to RingtoneManager
	 * types.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

	private void requestWriteSettingsPermission(int requestId, final int trackIndex) {
		// The request code and track are kept in the pending fields because the settings screen
		// returns through onActivityResult, which carries neither of them.
		pendingRequestCode = requestId;
		pendingTrackIndex = trackIndex;
		String rationaleString = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				rationaleString,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen opens on this app's own entry, and its
								// result comes back with REQUEST_WRITE_SETTINGS_PERMISSION.
								intent.setData(Uri.parse("package:com.renvovik.osaathibaaghiduaatifaslam"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							}

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			// The result code is not used. Whether writing settings is now allowed is checked
			// again, and if so the waiting sound request moves on to the storage step.
			if (canWriteSystemSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionForSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private void requestStoragePermissionForSound(int requestCode, final int trackIndex) {
		String rationaleString;
		// The fields are set before the check because the rationale dialog and the system request
		// finish later. With the permission already granted, the sound is set at once and both
		// fields are reset to -1.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
		{
			// we should provide an additional rationale dialog here
			boolean displayRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
			if (displayRationale)
			{
				rationaleString = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						rationaleString,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request uses pendingRequestCode, so
										// onRequestPermissionsResult can tell ringtone,
										// notification and alarm apart.
										ActivityCompat.requestPermissions(Audio279009.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// Request the permission.
				// The callback method gets the
				// result of the request.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_STORAGE_PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_STORAGE_PERMISSION_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The track comes from pendingTrackIndex because the result carries only the code, and
		// only the first grant result is checked. The pending fields are cleared after every
		// result, including those passed to the superclass.
		switch (requestCode)
		{
			case REQUEST_STORAGE_PERMISSION_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_STORAGE_PERMISSION_ALARM:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSystemSettings()
	{
		boolean result;
		// Before API level 23 (VERSION_CODES.M) there is no runtime write-settings grant, so
		// writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	private boolean hasVoiceTelephony()
	{
		// PHONE_TYPE_NONE means the device has no voice radio; with no TelephonyManager the device
		// is treated as having one.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (manager != null)
		{
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Whether the cached copy of the given track exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		// False without a bound cache service or a uri; otherwise the method asks the service for
		// the file path and tests whether that file exists on disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemFilePath(uri)).exists();
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
	{
		// The fetch state is cleared at once, and the dialog swap is posted to the handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String eol = System.getProperty("line.separator");
					// Real stream info puts the song title after two line separators; for example,
					// item title Radio and song Tune give Radio, a blank line, then Tune. The
					// shoutcast section lists online status (serverStatus not 0), current and
					// unique listeners, peak, maximum and bitrate. Empty info keeps only the
					// item's title.
					if (info != null && info != StreamInfo.empty())
					{
						if (info.getSongTitle().length() > 0)
						{
							trackTitle = audioItem.title + eol + eol + info.getSongTitle();
						}
						else
						{
							trackTitle = audioItem.title;
						}

						trackShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						trackShoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + eol;
						trackShoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + eol;
						trackShoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners) + eol;
						trackShoutcast += getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else
					{
						trackTitle = audioItem.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewErrorHtml(String uri)
	{
		// True only for a non-null uri that differs from lastErrorHtml. Null gives false, and a
		// null lastErrorHtml makes any non-null uri new.
		boolean result = false;
		if (uri != null && !uri.equals(lastErrorHtml))
		{
			result = true;
		}
		return result;
	}

	/**
	 * The track info dialog, if showing, will be shown after activity recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose details are being fetched, saved as GettingTrackInfo so that a recreated
	 * activity can fetch again. trackInfoTask is the running fetch, cancelled in onDestroy or when
	 * the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under LastBad7Html; isNewErrorHtml compares uris against it.
	 */
	volatile String lastErrorHtml;
	/**
	 * Scroll offset of the track info dialog, saved while the dialog shows and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Position of this class in activity_000_classes, or -1; used for the activity title in share
	 * text.
	 */
	int activityIndex = -1;
	/**
	 * Last text passed to setTrackTitleText, saved across recreation.
	 */
	private String statusText;

	/**
	 * Handles playlist auto refresh state.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 in both fields means no sound request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private void showToast(String text)
	{
		// One Toast is reused and its text replaced, so repeated taps update the same toast
		// instead of creating a new one each time.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// UI views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;

	/**
	 * This is the list of tracks to be played. It is referenced by the service while the service
	 * is active.
	 */
	private Playlist playlist;
	/**
	 * recyclerView is used without null checks in several handlers, so the layout must provide
	 * R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	/**
	 * Views found lazily and cached; titleView and seekBar are dropped in onStop so they are
	 * looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * This is the handle of the cache used by this activity.
	 */
	private AudioCache cacheHandle;

	/**
	 * This is the cache service that holds onto track data.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection when it connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * serviceBound is set when the connection completes, and serviceStartRequested as soon as a
	 * bind is requested; together they prevent duplicate binds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Each flag gates both its context menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled by the blinker to flash the current time while paused.
	 */
	private boolean timeVisible = false;

	/**
	 * Each run flips currentTimeView between VISIBLE and INVISIBLE using timeVisible. The state
	 * handlers remove the runnable and force VISIBLE when playback prepares, plays or stops.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every second only while the service reports playing, so it ends by
			// itself after a pause or stop. A position of -1 is passed to the bar as is, with 0:00
			// shown.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The running sync task, cancelled in onStop.
	 */
	CacheSyncTask cacheSyncTask;
	final class CacheSyncTask extends AsyncTask
	{
		Audio279009 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Reconciles cache entries with the disk and the player state in the background, and
			// returns whether any entry changed.
			boolean updated = false;
			if (activity.playlist != null)
			{
				if (activity.cacheService != null)
				{
					String storageState = Environment.getExternalStorageState();
					// Read-only storage still counts when checking whether files exist.
					boolean storageOk = Environment.MEDIA_MOUNTED.equals(storageState) ||
							Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
					boolean connected = NetworkUtil.isConnected();
					if (activity.audioService != null)
					{
						boolean playlistInService = activity.playlist.isSamePlaylist(
								activity.audioService.getPlaylist());
						AudioItem currentTrack = null;
						if (playlistInService)
						{
							currentTrack = activity.audioService.getCurrentItem();
						}
						else
						{
							// When the service plays another playlist, currentTrack is
							// AudioItem.empty(), and playlistInService being false means no item
							// is treated as current.
							currentTrack = AudioItem.empty();
						}
						int size = activity.playlist.size();
						for (int i = 0; i < size; i += 1)
						{
							if (isCancelled())
							{
								break;
							}
							AudioItem item = activity.playlist.getItem(i);
							if (item != null)
							{
								String uri = item.uri;
								boolean matchingCurrentItem = false;

								if (currentTrack != null)
								{
									if (item.uri != null)
									{
										if (currentTrack.uri != null)
										{
											// Items are matched to the playing track by file name,
											// ignoring case, so the same file under different uris
											// still matches.
											String itemFileName = AudioItem.getFileName(item.uri);
											String currentTrackFileName = AudioItem.getFileName(currentTrack.uri);
											matchingCurrentItem = itemFileName.equalsIgnoreCase(currentTrackFileName);
										}
									}
								}
								boolean cached =
										activity.cacheService.containsItem(uri);
								if (cached)
								{
									CacheItem cacheItem =
											activity.cacheService.getItem(uri);
									boolean downloaded = cacheItem.downloaded;
									// An entry marked downloaded is reset when storage is unusable
									// or its file is gone.
									if (downloaded && !(storageOk && activity.isCachedFileAvailable(uri)))
									{
										activity.cacheService.setItemDownloaded(uri, false);
										updated = true;
									}
									CacheItem.Status status = cacheItem.status;
									// Queued items that are downloadable and not live start
									// downloading only while a network connection exists.
									if ((status == CacheItem.Status.QUEUED) && connected)
									{
										boolean needsDownload = item.isDownloadable();
										if ((needsDownload == true) &&
												(item.trackType.isLiveStream() == false))
										{
											activity.cacheService.downloadAudio(item.uri,
													false, false);
										}
									}
									else if (((status == CacheItem.Status.PLAYING) ||
											(status == CacheItem.Status.STREAMING)) &&
											((!playlistInService) ||
											(matchingCurrentItem == false)))
									{
										// An item still marked playing or streaming that the
										// service is not playing from this playlist is reset to
										// STOPPED.
										activity.cacheService.setItemStatus(
												uri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}

								// The matching current track gets STREAMING or PLAYING while the
								// service plays and PAUSED while it is paused; a stopped service
								// leaves the status alone.
								if (playlistInService && matchingCurrentItem)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setItemStatus(
													uri, CacheItem.Status.STREAMING);
											updated = true;
										}
										else
										{
											activity.cacheService.setItemStatus(
													uri, CacheItem.Status.PLAYING);
											updated = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(
												uri, CacheItem.Status.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
					else
					{
						// Without a player service, only the downloaded flags are checked.
						int size = activity.playlist.size();
						for (int i = 0; i < size; i += 1)
						{
							if (isCancelled())
							{
								break;
							}
							AudioItem item = activity.playlist.getItem(i);
							if (item != null)
							{
								String uri = item.uri;
								boolean cached = activity.cacheService.containsItem(uri);
								if (cached)
								{
									CacheItem cacheItem =
											activity.cacheService.getItem(uri);
									boolean downloaded = cacheItem.downloaded;
									if (downloaded && !(storageOk && activity.isCachedFileAvailable(uri)))
									{
										activity.cacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}


		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// The list redraws only when something changed and the task was not cancelled.
			if (isCancelled() == false && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean shareActionEnabled = true;
	/**
	 * refreshMenuItem exists only while the menu keeps the refresh item. startProgressWhenReady
	 * holds a pending animation start until then, and needRefreshAction decides whether the item
	 * is kept.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private int displayRotation = -1;

	/**
	 * Differs from the storage codes 1 to 3, so onActivityResult can recognise the return from the
	 * write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;


}
