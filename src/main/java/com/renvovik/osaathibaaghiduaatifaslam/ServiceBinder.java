package com.renvovik.osaathibaaghiduaatifaslam;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
