/*
 * Network helpers for discovery and printing; most hand their arguments to NetworkConnectivity,
 * and isConnectedAndNotWirelessDirect also asks WifiUtils.
 */
package com.hp.android.print.utils;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Network checks and address conversions for discovery and printing, handed on to
 * {@link NetworkConnectivity} and {@link WifiUtils}.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /** An address as the Wi-Fi manager gives it: an int with the first byte lowest. */
    public static InetAddress convertIpToInetAddress(int ip)
    {
        // For an address whose bytes are 192, 168, 1, 5 in that order, the int holds 192 in its
        // lowest byte.
        return NetworkConnectivity.intToAddress(ip);
    }

    public static InetAddress convertIpToInetAddress(String ip)
    {
        return NetworkConnectivity.resolveHost(ip);
    }

    public static String convertInetAddressToString(InetAddress address)
    {
        return NetworkConnectivity.addressToString(address);
    }

    public static boolean isMobileNetworkConnected(Context context)
    {
        return NetworkConnectivity.isMobileConnected(context);
    }

    public static boolean isConnectedToInternet(Context context)
    {
        return NetworkConnectivity.isOnline(context);
    }

    /** Whether the internet answers now: tries a host, so call it off the main thread. */
    public static Boolean verifyIntentConnection(Context context)
    {
        return NetworkConnectivity.hasInternetConnection(context);
    }

    public static boolean isConnectedAndNotWirelessDirect(Context context)
    {
        // True only when online through something other than Wi-Fi Direct; being online over a
        // Wi-Fi Direct link gives false.
        return NetworkConnectivity.isOnline(context) && !WifiUtils.isWirelessDirect(context);
    }

    /** A multicast socket for discovery replies. */
    public static MulticastSocket createMulticastSocket(Context context) throws IOException
    {
        // The no-argument constructor binds to a free port chosen by the system; the caller owns
        // the socket and must close it.
        return new MulticastSocket();
    }
}
