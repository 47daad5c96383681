/*
 * Sets up a printer environment in its constructor, in order. BLE discovery is kept idle, a
 * loopback server socket opens on a free port, and the wPrint service is bound to that port. Wi-Fi
 * connection info is then set on both the current application's WifiManager and the one held by
 * PrintersManager. Last comes the app's basic init, which sees all of this. bindWPrint is public
 * and static so a test can bind wPrint to another socket; close only closes the socket.
 */
package com.hp.android.print.printer.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.hp.android.print.EprintApplication;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.local.wprint.WPrintConnection;
import com.hp.mobileprint.printservice.WPrintService;
import com.hp.mobileprint.printservice.tasks.PrinterInfoTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Test support: a printer on this machine (a socket the wPrint service finds answering), the
 * wPrint service bound as the app binds it ({@link #bindWPrint}), and the device on a Wi-Fi network; then the app's
 * basic start.
 */
public final class LoopbackPrinter {

    /** The printer's port, where a test reads what the printer receives. */
    public final ServerSocket socket;

    public LoopbackPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the BLE scanner service is not bound here, so BLE discovery stays idle
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleDiscoveryService.class));
        // Port 0 takes any free port, with a backlog of 50, bound to the loopback address only;
        // that port is what bindWPrint hands to wPrint.
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        bindWPrint(socket);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is quoted, the form WifiInfo.getSSID returns for a UTF-8 name.
        shadowOf(wifi).setSSID("\"DIRECT-4B-HP OfficeJet Pro 8710\"");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.223.17"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // the printers manager lives as long as the process, and holds the application it was
        // made with, which an earlier test of this JVM may have made: it sees the same Wi-Fi
        Field managerContext = PrintersManager.class.getDeclaredField("context");
        managerContext.setAccessible(true);
        // Read from the singleton, so the WifiManager changed next belongs to whichever
        // application the manager was made with.
        Context held = (Context) managerContext.get(PrintersManager.getInstance());
        shadowOf((WifiManager) held.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ((EprintApplication) app).runBasicInit();
    }

    /**
     * The wPrint service bound as the app binds it (Android binds it when the connection asks),
     * finding its printer at the given socket's port, with the connection to it made anew as in a
     * fresh process.
     */
    public static void bindWPrint(ServerSocket printer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-entry list, so wPrint checks only this socket's port.
        WPrintService.PORT_CHECK_ORDER = new int[]{printer.getLocalPort()};
        // Cleared so that no printer info cached by an earlier test is reused.
        PrinterInfoTask.clearCache();
        Field connection = WPrintConnection.class.getDeclaredField("instance");
        connection.setAccessible(true);
        // Nulling the static instance makes the next use build a new connection, which then binds
        // through the mapping set below.
        connection.set(null, null);
        Intent bind = new Intent("org.ralvino.intent.ACTION_GET_PRINT_SERVICE", null, app, WPrintService.class);
        // The service is created and bound directly, and its binder is registered so that
        // bindService with an equal intent returns it.
        IBinder wprint = Robolectric.buildService(WPrintService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WPrintService.class), wprint);
    }

    public void close() throws Exception {
        socket.close();
    }
}
