package com.renvovik.osaathibaaghiduaatifaslam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@link #delay} milliseconds on the main thread. The owner starts it by
 * posting {@link #blinkRunnable} and setting {@link #running}; clearing running stops it after
 * the next run.
 */
public class Blinker
{
	public boolean running;
	public Handler handler = new Handler(Looper.getMainLooper());
	public long delay = 500L;
	public Runnable blinkRunnable;

	public Blinker(final Runnable action)
	{
		blinkRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();
				if (running)
				{
					handler.postDelayed(this, delay);
				}
			}
		};
	}
}
