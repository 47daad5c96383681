/*
 * Lists the duplex choices for a print job and probes what duplex support a printer reports. Three
 * independent probes each return an int code: one reads the status string of a PrinterInfo, one
 * fetches an XML page over HTTP, and one sends up to five SNMP GET requests over UDP and merges
 * the answers as bits. Each constant carries a title resource and a fixed value string, and a
 * parcel holds only its ordinal.
 */
package com.hp.eprint.job;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.hp.android.print.R;
import com.hp.eprint.device.PrinterInfo;
import com.hp.eprint.local.operation.raster.EnumCreator;
import com.hp.eprint.enums.EnumUtils;
import com.hp.eprint.preference.LocalizedOption;
import com.hp.eprint.snmp.SnmpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public enum DuplexMode implements Parcelable, LocalizedOption {
    NONE(R.string._eprint_duplex_mode_none, "None"), TABLET(R.string._eprint_duplex_mode_tablet, "Tumble"), BOOK(R.string._eprint_duplex_mode_book, "Duplex");

    private static final String TAG;
    /**
     * Template for every request; querySnmpDuplex edits a clone and never this array.
     */
    private static final byte[] SNMP_QUERY;
    private static final int queryLength;
    private static final DuplexMode[] modes;
    public static final Parcelable.Creator CREATOR;
    private final String value;
    private final int titleResId;

    static {
        TAG = DuplexMode.class.getSimpleName();
        // SNMP GET request (community "public"); byte 41 is the last OID component
        SNMP_QUERY = new byte[]{48, 42, 2, 1, 0, 4, 6, 112, 117, 98, 108, 105, 99, -96, 29, 2, 1, 0, 2, 1, 0, 2, 1,
                0, 48, 18, 48, 16, 6, 12, 43, 6, 1, 2, 1, 43, 13, 4, 1, 9, 1, 0, 5, 0};
        queryLength = DuplexMode.SNMP_QUERY.length;
        modes = EnumUtils.getConstants(DuplexMode.class);
        CREATOR = new EnumCreator(DuplexMode.class);
    }

    DuplexMode(int titleResId, String value) {
        this.value = value;
        this.titleResId = titleResId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public static CharSequence getClassTitle(Context context) {
        return context.getString(R.string._eprint_duplex_mode);
    }

    /**
     * Returns 48 only when the status holds ";S:" followed by '0' and, four characters after that
     * '0', an '8'. So ";S:0ab08" gives 48 and ";S:0ab02" gives 32. A null info or status, or a
     * missing marker, also gives 32.
     */
    public static int getDuplexFromInfo(PrinterInfo info) {
        int duplex = 32;
        if (info != null) {
            String status = info.status;
            if (status != null) {
                // indexOf returns -1 for a missing marker, which makes index 2, and the check
                // index > 2 rejects that. charAt throws StringIndexOutOfBoundsException when the
                // marker ends the string, or when it is followed by '0' and fewer than four more
                // characters.
                int index = (status.indexOf(";S:") + 3);
                if ((index > 2) && (status.charAt(index) == '0') && (status.charAt((index + 4)) != '2')) {
                    index += 4;
                    if (status.charAt(index) == '8') {
                        duplex = 48;
                    }
                }
            }
        }
        return duplex;
    }

    /**
     * Requests /hp/device/static.xml with a 500 ms connect timeout and a 1000 ms read timeout,
     * then reads the DuplexFunctionality element: "1" yields 24 and "0" yields 32. A non-200
     * status, a missing response, entity or element, or any other text ends in an IOException.
     * That exception reaches the caller through sneakyThrow even though no throws clause declares
     * it.
     */
    public static int queryDuplexOverHttp(InetAddress address) {
        try {
            String duplexText = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 500);
                HttpConnectionParams.setSoTimeout(client.getParams(), 1000);
                URI uri = new URI("HTTP", address.getHostAddress(), "/hp/device/static.xml", null);
                HttpResponse response = client.execute(new HttpGet(uri));
                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException(("HTTP error during duplex query: " + statusCode));
                    }
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream content = entity.getContent();
                        if (content != null) {
                            duplexText = DuplexMode.parseDuplexText(content);
                        }
                    }
                }
                int duplex;
                if (!"1".equals(duplexText)) {
                    if ("0".equals(duplexText)) {
                        duplex = 32;
                    } else {
                        throw new IOException(("Could not query or parse duplex: " + duplexText));
                    }
                } else {
                    duplex = 24;
                }
                return duplex;
            }
            catch (URISyntaxException e) {
                throw new IOException(("Error building URI for host " + address + ". " + e.toString()));
            }
            catch (XmlPullParserException e) {
                throw new IOException(("Error parsing XML. " + e.toString()));
            }
        } catch (Throwable thrown) {
            // IOException is passed on to the caller although it is not declared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Steps through parser events until END_DOCUMENT (1) and returns the text of the first
     * START_TAG (2) named DuplexFunctionality, or null if there is none.
     */
    private static String parseDuplexText(InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, "UTF-8");
        int eventType = parser.next();
        while (eventType != 1) {
            if ((eventType == 2) && ("DuplexFunctionality".equals(parser.getName()))) {
                return parser.nextText();
            }
            eventType = parser.next();
        }
        return null;
    }

    /**
     * Starts from 32. For request indices 1 to 5 it writes the index into a cloned query and sends
     * it to UDP port 161; for each answer from 1 to 5 it ORs in 1 << answer, so an answer of 3
     * adds 8 and gives 40. A nonzero SNMP status or an answer outside 1..5 stops the loop, and the
     * bits gathered so far are returned.
     */
    public static int querySnmpDuplex(InetAddress address) throws IOException {
        int status = 0;
        DatagramSocket socket = null;
        int duplex;
        byte requestIndex;
        try {
            socket = new DatagramSocket();
            // A reply not received within 500 ms throws SocketTimeoutException; the catch below
            // closes the socket and rethrows it.
            socket.setSoTimeout(500);
            byte[] query = DuplexMode.SNMP_QUERY.clone();
            duplex = 32;
            requestIndex = 1;
            while (requestIndex <= 5) {
                query[41] = requestIndex;
                socket.send(new DatagramPacket(query, DuplexMode.queryLength, address, 161));
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SnmpResponse response = new SnmpResponse(packet);
                status = response.getStatus();
                if (status == 0) {
                    response.parseBody();
                    int answer = response.getDuplexValue();
                    if ((answer > 0) && (answer <= 5)) {
                        duplex |= (1 << answer);
                        // The index advances only after a valid answer, so after the loop it names
                        // the request that ended it, or is 6 when all five succeeded.
                        requestIndex = ((byte) (requestIndex + 1));
                    } else {
                        Log.e(DuplexMode.TAG, ("Invalid status answer: " + answer));
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        catch (Throwable thrown) {
            if (socket != null) {
                socket.close();
            }
            throw thrown;
        }
        // The log is skipped only when status 2 arrives after at least one answered request.
        if (!((status == 2) && (requestIndex != 1))) {
            Log.e(DuplexMode.TAG, ((("Query #" + requestIndex) + " - SNMP status: ") + status));
        }
        if (socket != null) {
            socket.close();
        }
        return duplex;
    }

    @Override
    public final String getTitle(Context context) {
        return context.getString(this.titleResId);
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
