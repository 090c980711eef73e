package com.renvovik.osaathibaaghiduaatifaslam;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state read from the network interfaces, without a Context.
 * Available: some interface is up, loopback included, so a server on this device counts; connected: a non-loopback
 * interface is up.
 */
public final class NetworkUtil
{
	private NetworkUtil()
	{
	}

	public static boolean isAvailable()
	{
		return hasInterfaceUp(true);
	}

	public static boolean isConnected()
	{
		return hasInterfaceUp(false);
	}

	private static boolean hasInterfaceUp(boolean loopbackCounts)
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && (loopbackCounts || !networkInterface.isLoopback()))
					return true;
			}
		}
		catch (SocketException e)
		{
			// no interfaces can be read: no network
		}
		return false;
	}
}
