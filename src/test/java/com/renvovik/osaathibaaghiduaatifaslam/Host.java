package com.renvovik.osaathibaaghiduaatifaslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the tests and the README's run: launches Audio279009 as the launcher
 * does, with the real AudioService bound, and runs each service the app starts.
 */
final class Host
{
	/** The running services, one instance a class as on a device; IntentServices run per intent. */
	static final Map<Class<?>, Service> services = new HashMap<>();

	static AudioService audioService;

	/** Starts the app; a track's media lasts a minute unless a test set its own media info. */
	static ActivityController<Audio279009> launch()
	{
		return launch(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
	}

	static ActivityController<Audio279009> launch(ShadowMediaPlayer.MediaInfoProvider media)
	{
		ShadowMediaPlayer.setMediaInfoProvider(media);
		services.clear();
		Audio279009_PlaylistManager.setCurrentPlaylist(null);
		Application app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class, audioService);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent("com.renvovik.osaathibaaghiduaatifaslam.audio.action.START")));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Audio279009.class.getName());
		ActivityController<Audio279009> controller = Robolectric.buildActivity(Audio279009.class, launcher).setup();
		pump();
		return controller;
	}

	/** Delivers posted work, broadcasts and started services until nothing is left. */
	static void pump()
	{
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			run(intent);
		}
	}

	static void run(Intent intent)
	{
		try
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
			{
				Service service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			}
			else
			{
				Service service = services.get(type);
				if (service == null)
				{
					service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
					services.put(type, service);
				}
				service.onStartCommand(intent, 0, 1);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** What the screen shows: the title, the controls, then a line a row (the current one marked). */
	static String screen(Audio279009 activity)
	{
		StringBuilder text = new StringBuilder("title: " + activity.getSupportActionBar().getTitle() + "\n");
		text.append("now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
				.append("  [").append(((TextView) activity.findViewById(R.id.time_current)).getText())
				.append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append("]  ")
				.append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "(pause)" : "(play)")
				.append(" (prev) (next) (shuffle) (repeat)\n");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.title);
			text.append(title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0 ? "> " : "  ")
					.append(title.getText()).append(" - ")
					.append(((TextView) row.findViewById(R.id.description)).getText()).append("\n");
		}
		return text.toString();
	}
}
