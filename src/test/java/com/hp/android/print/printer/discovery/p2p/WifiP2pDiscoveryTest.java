/*
 * Tests of WifiP2pDiscovery, the Wi-Fi Direct peer search, and of WifiP2pService. The first test
 * gives discovery a channel subclass that records each peer discovery listener, so the test can
 * answer start requests late and out of step with stop calls. The second sends a peers-changed
 * broadcast and checks which peers come out as printers. The third checks that the service still
 * broadcasts a found printer after a client binds again. Answers and broadcasts are delivered on
 * the main looper, so each test idles it by hand before asserting.
 */
package com.hp.android.print.printer.discovery.p2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.hp.android.print.printer.discovery.WifiP2pService;
import com.hp.blediscover.BleDiscoveryService;
import com.hp.eprint.wifip2p.data.WifiP2pPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiP2pDiscoveryTest {

    /**
     * Only the fields that discovery reads are set. The status is AVAILABLE so that the peer is
     * offered as reachable.
     */
    private static WifiP2pDevice peer(String name, String primaryType, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.primaryDeviceType = primaryType;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** The platform's Wi-Fi Direct channel, keeping each peer discovery request for its answer to come later. */
    private static class LateAnsweringChannel extends WifiP2pChannel {
        /**
         * Each discoverPeers call appends its listener, so the list's size counts the requests
         * made and an index picks which request to answer.
         */
        final List<WifiP2pManager.ActionListener> discoveries = new ArrayList<>();

        LateAnsweringChannel(Context context) {
            super(context, Looper.getMainLooper());
        }

        @Override
        int discoverPeers(WifiP2pManager.ActionListener listener) {
            discoveries.add(listener);
            return WifiP2pDiscovery.RESULT_OK;
        }

        @Override
        int stopPeerDiscovery(WifiP2pManager.ActionListener listener) {
            return WifiP2pDiscovery.RESULT_OK;
        }
    }

    @Test
    public void discoveryStoppedBeforeThePlatformAnswersStaysStoppedAndStartsAgainWhenAsked() {
        LateAnsweringChannel channel = new LateAnsweringChannel(RuntimeEnvironment.getApplication());
        WifiP2pDiscovery discovery = new WifiP2pDiscovery(channel);

        // a busy answer to a stopped discovery does not start it again
        discovery.startDiscovery();
        discovery.stopDiscovery();
        channel.discoveries.get(0).onFailure(WifiP2pManager.BUSY);
        // Idling ten seconds of looper time runs any retry posted with a delay, so a count still
        // of 1 shows that the busy answer led to no new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, channel.discoveries.size());

        // a success answer to a stopped discovery does not keep the next start from asking again
        discovery.startDiscovery();
        discovery.stopDiscovery();
        channel.discoveries.get(1).onSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        discovery.startDiscovery();
        // Three starts made three requests: the late success for the second request must not make
        // the third start think discovery is already running.
        assertEquals(3, channel.discoveries.size());
    }

    @Test
    public void onlyHpPrinterPeersAreReportedAsPrinters() {
        Context context = RuntimeEnvironment.getApplication();
        // Discovery is built from a context and the main looper rather than a test channel, so
        // peer changes reach it through the broadcast sent below.
        WifiP2pDiscovery discovery = new WifiP2pDiscovery(context, Looper.getMainLooper());
        final List<WifiP2pPrinter> reported = new ArrayList<>();
        discovery.addPrinterListener(new WifiP2pDiscovery.PrinterListener() {
            @Override
            public void onPrintersUpdated(Collection<? extends WifiP2pPrinter> printers) {
                // Each update replaces the whole list, so after idling it holds only the latest
                // set of printers.
                reported.clear();
                reported.addAll(printers);
            }

            @Override
            public void onDiscoveryEvent(ConnectionEvents.ConnectionEvent event) {
            }
        });
        discovery.startDiscovery();

        // The first and third peers share a primary device type and the second has another. Only
        // the first is reported, so the filter uses more than the device type.
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                peer("DIRECT-4B-HP OfficeJet Pro 8710", "3-0050F204-1", "0a:1b:2c:3d:4e:5f"),
                peer("DIRECT-7Q-Android_Phone", "10-0050F204-5", "02:11:22:33:44:55"),
                peer("DIRECT-9C-Other Printer", "3-0050F204-1", "02:66:77:88:99:aa"))));
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reported.size());
        // The model is the peer name without its "DIRECT-4B-" prefix, and the first MAC address is
        // the peer's device address.
        assertEquals("HP OfficeJet Pro 8710", reported.get(0).getModel());
        assertEquals("0a:1b:2c:3d:4e:5f", reported.get(0).getMacAddress().get(0));
    }

    @Test
    public void theServiceReportsPrinterPeersAgainWhenAClientBindsAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // a device without Bluetooth LE, so the printer search the report starts has no BLE client
        shadowOf((Application) context).declareComponentUnbindable(new ComponentName(context, BleDiscoveryService.class));
        // Binding, unbinding and binding again takes the service through its rebind path before
        // the peers arrive.
        Robolectric.buildService(WifiP2pService.class).create().bind().unbind().rebind();

        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                        peer("DIRECT-4B-HP OfficeJet Pro 8710", "3-0050F204-1", "0a:1b:2c:3d:4e:5f"))))));
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        // The latest broadcast sent is PRINTER_FOUND, so the rebound service still reported the
        // printer peer.
        assertEquals("org.ralvino.intent.action.PRINTER_FOUND", sent.get(sent.size() - 1).getAction());
    }
}
