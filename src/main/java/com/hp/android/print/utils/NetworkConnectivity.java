/*
 * Decides whether the device has working Internet access and offers IPv4 helpers.
 * hasInternetConnection first rules out no network, no connection and wireless direct. It then
 * tries in turn an HTTP 204 check, pings to fixed DNS servers, and plain HTTP pages from
 * configuration, caching the first page that answered in selectedUrl for later calls. The address
 * helpers store IPv4 addresses as ints with the first octet in the lowest byte; ipToInt,
 * intToBytes, maskFromPrefix and isSameNetwork all share that order.
 */
package com.hp.android.print.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.auth.EprintAccountDataStore;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.eprint.cloud.api.StatusClient;
import com.hp.eprint.utils.AppConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Utility methods to check network connectivity.
 */
public class NetworkConnectivity
{
    public static final String TAG = NetworkConnectivity.class.getName();

    private static final String GOOGLE_204_URL = "http://google.com/generate_204";

    /** The setting (src/main/assets/default.properties) naming the address that answers 204. */
    public static final String CONNECTIVITY_CHECK_URL_KEY = "INTERNET_CHECK_URL";

    /** The setting naming the pages, comma-separated, tried when that address does not answer. */
    public static final String TEST_URLS_KEY = "INTERNET_TEST_URLS";

    /**
     * Filled once at class load from the INTERNET_TEST_URLS setting, split on commas without
     * trimming, so spaces around commas stay in the entries.
     */
    private static final ArrayList<String> HTTP_TEST_URLS = new ArrayList<String>() {
        private static final long serialVersionUID = -5345828317403930197L;

        {
            addAll( Arrays.asList( AppConfig.getString( TEST_URLS_KEY ).split( "," ) ) );
        }
    };

    /**
     * Pinged in list order by canReachDnsServer, which stops at the first one that answers.
     */
    private static final ArrayList<String> DNS_SERVERS = new ArrayList<String>() {

        private static final long serialVersionUID = -5345828317403456497L;

        {
            add( "8.8.4.4" );
            add( "8.8.8.8" );
            add( "208.67.222.222" );
            add( "8.26.56.26" );
        }

    };

    /**
     * Connection and read timeout in milliseconds.
     */
    private final static int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Time after which the timer in ping destroys the ping process.
     */
    private final static int PING_TIMEOUT_MS = 15000;
    /**
     * An exit code with both bits of this mask set is taken by ping as a killed process.
     */
    private final static int PING_ERROR_MASK = 9;

    /**
     * First test page that answered, shared by all calls to hasInternetConnection and guarded by
     * its synchronized lock; once set, only this page is retried.
     */
    private static String selectedUrl = null;


    public static int ipToInt( final InetAddress address )
    {
        final byte[] bytes = address.getAddress();
        return ((bytes[3] & 0xFF) << 24) + ((bytes[2] & 0xFF) << 16) + ((bytes[1] & 0xFF) << 8) + (bytes[0] & 0xFF);
    }

    /**
     * Sets the low prefix bits, matching the byte order of ipToInt: prefix 24 gives 0xFFFFFFFF >>>
     * 8 = 0x00FFFFFF, which covers the first three octets.
     */
    static int maskFromPrefix(short prefix){
        return (0xffffffff) >>> (32-prefix);
    }

    /**
     * Inverse of ipToInt; null if the address cannot be built.
     */
    public static InetAddress intToAddress(int ip){
        return bytesToAddress(intToBytes(ip));
    }

    /**
     * May perform a DNS lookup; an unresolved name returns null instead of throwing.
     */
    public static InetAddress resolveHost(String hostname)
    {
        try {
            return InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            /* Ignore it */
        }
        return null;
    }

    private static InetAddress bytesToAddress(byte[] bytplBuffer){
        try {
            return InetAddress.getByAddress(bytplBuffer);
        }  catch (UnknownHostException e) {
            /* Ignore it */
        }
        return  null;
    }


    /**
     * Checks whether any of the DNS servers can be reached by ping.
     */
    private static boolean canReachDnsServer() {
        final Runtime runtime = Runtime.getRuntime();
        // Any exception from ping, including its timeout, ends the loop, so servers after the
        // failing one are not tried and the result is false.
        try {
            for ( final String aDNSServerAddress : DNS_SERVERS ) {
                if ( ping( runtime, aDNSServerAddress ) ) {
                    return true;
                }
            }
        }
        catch ( final Exception e ) {
            Logger.error( TAG, "Error trying to access the DNS server. Probably not an issue.", e );
        }

        return false;
    }

    public static boolean isSameNetwork(final int physicalAddress, final int broadcastAddress, final int subnet)
    {
        if ((physicalAddress & subnet) == (broadcastAddress & subnet)) {
            Logger.info(TAG, "::isSameNetwork: " + physicalAddress + ", " + broadcastAddress + ", " + subnet + " => true");
            return true;
        }

        Logger.info(TAG, "::isSameNetwork: " + physicalAddress + ", " + broadcastAddress + ", " + subnet + " => false");
        return false;
    }
    /**
     * Check if there is an available network to fetch data from.
     *
     * @param context the application context.
     * @return Whether there is any online network.
     */
    public static boolean isOnline( final Context context ) {
        // Checks only the link type, not Internet reachability: an active mobile network, or Wi-Fi
        // that is not wireless direct.
        return isMobileConnected(context) || ( WifiUtils.isConnectedToWifi( context ) && !WifiUtils.isWirelessDirect( context ));
    }

    /**
     * Runs the system ping with one packet and waits for it, while a timer destroys the process
     * after PING_TIMEOUT_MS. Returns true only for exit code 0, and throws InterruptedIOException
     * when the code matches the kill mask.
     */
    private static boolean ping(final Runtime runtime, @NonNull final String address) throws IOException, InterruptedException {

        Logger.info( TAG, "Pinging "+address);
        final Process process = runtime.exec( "/system/bin/ping -c 1 " + address );
        Timer killer = new Timer();
        killer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.error( TAG, "Timeout. Killing ping " + address );
                process.destroy();
            }
        }, PING_TIMEOUT_MS );
        int resultCode = process.waitFor();
        // Cancelling keeps the timer from destroying a process that has already finished.
        killer.cancel();
        Logger.info( TAG, "Ping process result: " + resultCode );
        if ( ( resultCode & PING_ERROR_MASK ) == PING_ERROR_MASK ) { // The process was killed
            throw new InterruptedIOException( address );
        }
        return resultCode == 0;
    }



    /**
     * The address answering 204 that proves Internet access: the setting INTERNET_CHECK_URL where
     * it is set, else the public one.
     */
    private static String getConnectivityCheckUrl() {
        String url = AppConfig.getString(CONNECTIVITY_CHECK_URL_KEY);
        return url != null ? url : GOOGLE_204_URL;
    }

    /**
     * Tries to reach the given url and checks its response code.
     */
    private static boolean tryToAccessUrl( final String httpUrl, final int succesCode ) {
        Logger.info(TAG, "::tryToAccessUrl: " + httpUrl);
        HttpURLConnection urlConnection;
        boolean retVal = false;
        try {
            final URL url = new URL( httpUrl );
            urlConnection = ( HttpURLConnection ) url.openConnection();
            // Connect and read each allow CONNECT_TIMEOUT_MS, so a silent host costs up to about 3
            // s per phase.
            urlConnection.setConnectTimeout( CONNECT_TIMEOUT_MS );
            urlConnection.setReadTimeout( CONNECT_TIMEOUT_MS );
            Logger.info( TAG, "Connecting to "+httpUrl );
            urlConnection.connect();
            Logger.info( TAG, "Response from "+httpUrl+" is "+urlConnection.getResponseCode() );
            // Only the exact code counts, so a 200 fails a 204 check; every exception, including a
            // malformed URL, is logged and leaves the result false.
            if ( urlConnection.getResponseCode() == succesCode ) {
                Logger.info( TAG, "Target " + httpUrl + "is reachable");
                retVal = true;
            }
            Logger.info( TAG, "Disconnecting from "+httpUrl );
            urlConnection.disconnect();
        }
        catch ( final SocketTimeoutException e ) {
            Logger.info( TAG, "Timeout for " + httpUrl);
        } catch ( final Exception e ) {
            Logger.info( TAG, "No internet access for " + httpUrl, e );
        }

        return retVal;
    }

    public static String addressToString(InetAddress addr){
        String retVal=null;
        if ( addr != null ) {
            retVal = addr.toString();
            if ( retVal != null ) {
                retVal = retVal.replace( "/", "" );
            }
        }
        return retVal;
    }

    /*
     * This function gets the connectivity manager
     * @param #Context
     * @return the connectivity manager.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /*
     * Checks whether the active network is a mobile network.
     * @param #Context
     * @return true if the active network is a mobile network
     */
    public static boolean isMobileConnected(Context context) {
        // A null active network info, meaning no active network, gives false.
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }



    private static boolean isUrlReachable(final String httpUrl) {
        return tryToAccessUrl( httpUrl, HttpURLConnection.HTTP_OK );
    }

    /**
     * Inverse of ipToInt: the lowest byte becomes the first octet, so 0x0A01A8C0 gives 192, 168,
     * 1, 10.
     */
    private static byte[]  intToBytes(int ip) {
        return new byte[]{(byte)(ip & 0xff),(byte)((ip >> 8) & 0xff), (byte)((ip >> 16) & 0xff), (byte)((ip >> 24) & 0xff)};
    }

    /**
     * True only when an account store exists and the status request returns 200.
     */
    public static boolean isCloudServiceReachable(Context context) {
        EprintAccountDataStore accountStore = EprintAccounts.getAccountStore( EprintApplication.getAppContext());
        return accountStore != null && new StatusClient(accountStore).getVersionStatus() == 200;
    }

    /**
     * Checks active status of an internet connection on network.
     * Tries to access the Urls in HTTP_TEST_URLS until success.
     * The first successful URL is cached and used for later checks.
     * @param context The context.
     */
    public static synchronized boolean hasInternetConnection( final Context context ) {

        final ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ( networkInfo == null ) {
            Logger.info( TAG, "Invalid network information" );
            return false;
        }

        if ( !networkInfo.isConnected() ) {
            Logger.info( TAG, "Not connected" );
            return false;
        }

        if( WifiUtils.isWirelessDirect( context ) ) {
            Logger.info(TAG, "Wireless Direct");
            return false;
        }
        else if (tryToAccessUrl(getConnectivityCheckUrl(), HttpURLConnection.HTTP_NO_CONTENT))
        {
            // Only a 204 counts here; any other answer from the check address falls through to the
            // DNS pings.
            Logger.info( TAG, "204 is obtained, assume we are connected");
            return true;
        }
        else if(canReachDnsServer()) {
            Logger.info(TAG, "Connected");
            return true;
        }
        else if ( selectedUrl == null ) {
            // No cached page yet, so each configured page is tried in order and the first one
            // answering 200 is cached.
            for( int i = 0; i < HTTP_TEST_URLS.size(); ++i ) {
                final String testHttpUrl = HTTP_TEST_URLS.get( i );
                Logger.info(TAG, "Trying to access " + testHttpUrl);
                if (isUrlReachable(testHttpUrl)) {
                    Logger.info(TAG, "Selecting " + testHttpUrl);
                    selectedUrl = testHttpUrl;
                    return true;
                }
                else {
                    Logger.error(TAG, "Cannot connect");
                }
            }
        }
        else if ( isUrlReachable( selectedUrl ) ) {
            // Reached only when a page is cached; only that page is retried, and on failure the
            // result is false and the cache is kept.
            return true;
        }

        return false;
    }

}
