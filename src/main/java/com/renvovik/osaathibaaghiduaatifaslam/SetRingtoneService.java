/*
 * Runs each request on the IntentService worker thread, one intent at a time. It reads the track,
 * its folder and the sound type from the extras, and picks the public folder for that type. It
 * copies the track's bytes, from the app assets or from its URL, into a new media-store entry
 * flagged as that type. On success it makes the entry the default sound for the type and
 * broadcasts RINGTONE_SET; any IOException instead broadcasts ERROR with a message naming the
 * track.
 */
package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset from the
 * playlist folder, or a remote file) into the public folder for that sound type, in the media store
 * flagged as that type, and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.AUDIO_FOLDER");
		// With no extra the type is a ringtone; a type that is neither notification nor alarm also
		// keeps the ringtones folder.
		int type = intent.getIntExtra("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
		}
		// The last part of the track's uri names the copied file, and its extension gives the MIME
		// type guess.
		String name = AudioItem.getFileName(item.uri);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For each of the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri soundUri = null;
		// An asset is opened as folder/uri inside the app assets, any other track as a URL;
		// try-with-resources closes the input stream.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream())
		{
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// from Android 10 the media store makes the file in the public folder and hands out its stream
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// The entry is inserted first so the media store creates the file under the
				// relative path; the bytes are then written through the resolver.
				out = getContentResolver().openOutputStream(soundUri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				out = new FileOutputStream(file);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// The row is inserted with the file's absolute path in DATA after the file is
				// opened but before its bytes are written.
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Clearing the uri makes a failed open, insert or copy end in the ERROR broadcast,
			// even if a row was already inserted.
			soundUri = null;
		}

		Intent broadcastIntent = new Intent();
		// An intent category must be listed in a receiver's filter, so receivers have to declare
		// CATEGORY_DEFAULT.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (soundUri != null)
		{
			// Reached only after every byte was copied, for the same type that chose the folder
			// and flag.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.RINGTONE_SET");
		}
		else
		{
			broadcastIntent.setAction("com.renvovik.osaathibaaghiduaatifaslam.SetRingtoneService.ERROR");
			broadcastIntent.putExtra("com.renvovik.osaathibaaghiduaatifaslam.extra.ERROR_MESSAGE",
					getString(R.string.unable_to_set_sound, item.title));
		}
		sendBroadcast(broadcastIntent);
	}
}
