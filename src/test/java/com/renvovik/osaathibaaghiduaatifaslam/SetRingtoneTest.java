/*
 * Drives the set-as-sound items of the track context menu end to end and checks the media store,
 * the default sound settings and the broadcasts sent. Before each test, write-settings access and
 * storage permission are granted, storage is mounted and the activity is launched. A test then
 * withdraws one of these or swaps a playlist item before picking a menu item. Successful cases end
 * in assertSet, which reads the default URI back from RingtoneManager and checks its store row,
 * bytes and last broadcast; refused cases end in assertNothingSet.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio279009 activity;

	/** Write-settings access, as the system settings screen grants it. */
	private void canWrite(boolean allowed)
	{
		// Sets the write-settings app op for this app's uid and package through the AppOpsManager
		// shadow; MODE_ERRORED serves as the refused state.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Before
	public void grantAndLaunch()
	{
		canWrite(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Host.launch().get();
	}

	/**
	 * Picks the menu item, then calls Host.pump so queued work has run before the test checks
	 * results.
	 */
	private void pick(int row, String title)
	{
		TrackInfoTest.pick(activity, row, title);
		Host.pump();
	}

	private Playlist playlist()
	{
		// The adapter's own playlist; tests replace its items in place to change what a row holds.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the stream one byte at a time until read returns -1, then closes it.
		for (int b = in.read(); b != -1; b = in.read())
		{
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	/** The default for the type is the sound added to the store in the type's public folder, flagged for it, with the track's bytes. */
	private void assertSet(int type, String flag, String folder, byte[] bytes) throws Exception
	{
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// Queries only the flag column and RELATIVE_PATH: the flag must be 1 and the path the
		// type's public folder plus a slash, e.g. Ringtones/ for DIRECTORY_RINGTONES.
		try (Cursor row = app.getContentResolver().query(sound, new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertEquals(folder + "/", row.getString(1));
		}
		// The stored sound must match the source byte for byte.
		assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(sound)));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked, so the success action must come after
		// anything else sent.
		assertEquals("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	private void assertSetFromAsset(int type, String flag, String folder, int row) throws Exception
	{
		// Expected bytes come from the asset at the playlist folder joined to the row's uri.
		assertSet(type, flag, folder, read(app.getAssets().open(playlist().folder + "/" + playlist().getItem(row).uri)));
	}

	private void assertNothingSet()
	{
		// Nothing set means no row in the external audio store and no default URI for any of the
		// three types.
		try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
		{
			assertEquals(0, sounds.getCount());
		}
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
		{
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void setAsRingtone() throws Exception
	{
		// Each of the three success tests uses a different row and type, so a row's own asset must
		// reach the matching flag and folder.
		pick(0, "Set as ringtone");
		assertSetFromAsset(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, 0);
	}

	@Test
	public void setAsNotificationSound() throws Exception
	{
		pick(1, "Set as notification sound");
		assertSetFromAsset(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 1);
	}

	@Test
	public void setAsAlarmSound() throws Exception
	{
		pick(2, "Set as alarm sound");
		assertSetFromAsset(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, 2);
	}

	@Test
	public void writeSettingsAskedFirstThenTheSoundIsSetOnReturn() throws Exception
	{
		// With write access refused, the pick first shows a confirmation carrying the permission
		// request text instead of setting anything.
		canWrite(false);
		pick(1, "Set as alarm sound");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		// Confirming starts the system write-settings screen for a result, addressed to this
		// package through a package: data URI.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// While that screen is open nothing is stored and no default is set.
		assertNothingSet();
		canWrite(true);
		// Access is granted before the result returns; even with RESULT_CANCELED as the code the
		// sound is then set.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		Host.pump();
		// Row 1 was picked, so row 1's asset becomes the alarm sound.
		assertSetFromAsset(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, 1);
	}

	@Test
	public void storageRefusedSetsNothing()
	{
		// With storage denied the pick requests WRITE_EXTERNAL_STORAGE alone; the test answers
		// with PERMISSION_DENIED using the recorded request code, and nothing may be stored.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(0, "Set as notification sound");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		Host.pump();
		assertNothingSet();
	}

	@Test
	public void aLiveStreamGivesItsToast()
	{
		// A live stream in row 0 ends the pick in a toast naming the sound type, with nothing
		// stored.
		playlist().items.set(0, new AudioItem("http://127.0.0.1:9/stream", "Radio", "Live", TrackType.LIVE_STREAM));
		pick(0, "Set as notification sound");
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void noStorageMountedGivesItsToast()
	{
		// With storage unmounted the pick ends in its own toast and nothing is stored.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(2, "Set as alarm sound");
		assertEquals("No storage is mounted to save the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void aRingtoneWithoutVoiceTelephonyGivesItsToast()
	{
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		// The menu is opened by hand so the phone type can be changed after it is built and before
		// item 1, asserted to be Set as ringtone, is clicked.
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Set as ringtone", ((MenuItem) menu.getListView().getItemAtPosition(1)).getTitle().toString());
		// PHONE_TYPE_NONE makes the ringtone choice give the no-phone toast instead of storing
		// anything.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		shadowOf(menu).clickOnItem(1);
		Host.pump();
		assertEquals("This device has no phone, so it takes no ringtone.", ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void aRemoteTrackIsDownloadedAndOneMissingGivesTheError() throws Exception
	{
		// Serves a real asset as tone.wav; missing.wav is never added, so requesting it gets a
		// 404.
		StreamServer server = new StreamServer();
		byte[] tone = read(app.getAssets().open(playlist().folder + "/low_hum.wav"));
		server.addFile("tone.wav", tone, "audio/wav");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		playlist().items.set(0, new AudioItem(base + "missing.wav", "Missing", "", TrackType.AUDIO_FILE));
		playlist().items.set(1, new AudioItem(base + "tone.wav", "Tone", "", TrackType.AUDIO_FILE));
		// The failed download ends in an ERROR broadcast whose message names the track's title,
		// Missing, and nothing is stored.
		pick(0, "Set as ringtone");
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.ERROR", error.getAction());
		assertEquals("Unable to set Missing as the sound", error.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE"));
		assertNothingSet();
		pick(1, "Set as ringtone");
		// The server stops only after the pick and pump, so tone.wav has been fetched; its bytes
		// must be the stored ringtone.
		server.stop();
		assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, tone);
	}
}
