package com.hp.esupplies.network.MDNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.hp.eprint.standin.printer.PrinterStandIn;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSAddressResolveListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceBrowseListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.serviceBrowser.MDNSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MDNSManagerTest {
    private PrinterStandIn printer;
    private MDNSManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.stop();
        }
        if (printer != null) {
            printer.close();
        }
        System.clearProperty("com.hp.esupplies.mdns.address");
        System.clearProperty("com.hp.esupplies.mdns.port");
    }

    @Test
    public void browsesThePrinterOnTheLinkAndResolvesItsTxtRecordAndAddress() throws Exception {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("ty", "HP Officejet Pro 8600");
        txt.put("rp", "ipp/print");
        // The arguments are instance name, service type, domain, host name, port and TXT record.
        // The manager reports each name fully qualified, with a trailing dot.
        printer = new PrinterStandIn().advertise("Floor2", "_ipp._tcp", "local", "printer1", 631, txt).start();
        System.setProperty("com.hp.esupplies.mdns.address", "127.0.0.1");
        System.setProperty("com.hp.esupplies.mdns.port", String.valueOf(printer.getDnsPort()));

        final CountDownLatch started = new CountDownLatch(1);
        manager = new MDNSManager(new MulticastSocketChannel(RuntimeEnvironment.getApplication()),
                new MDNSManager.IStatusListener() {
                    @Override
                    public void MDNSManagerDidStart(MDNSManager aManager) {
                        started.countDown();
                    }

                    @Override
                    public void MDNSManagerDidStop(MDNSManager aManager) {
                    }
                });
        // run returns before the start is reported. The latch waits up to 10 seconds for the
        // callback from the manager's own thread.
        manager.run();
        assertEquals(true, started.await(10, TimeUnit.SECONDS));

        // The queue holds up to 10 services; add throws if an eleventh arrives before the test
        // polls.
        final BlockingQueue<INetworkService> found = new ArrayBlockingQueue<>(10);
        // The listener is set before browsing starts, so answers that arrive at once already have
        // a receiver.
        manager.setServiceBrowseListener(new IMDNSServiceBrowseListener() {
            @Override
            public void MDNSAnswerDidStart() {
            }

            @Override
            public void MDNSServiceDidFound(INetworkService aService) {
                found.add(aService);
            }

            @Override
            public void MDNSServicesDidLost(Collection<? extends INetworkService> aServices) {
            }

            @Override
            public void MDNSAnswerDidFinish() {
            }
        });
        manager.startServiceBrowser();

        // poll returns null after 20 seconds without a service, which fails the next assertion.
        INetworkService service = found.poll(20, TimeUnit.SECONDS);
        assertNotNull(service);
        assertEquals("Floor2._ipp._tcp.local.", service.getName());
        assertEquals("_ipp._tcp.local.", service.getType());
        assertEquals(631, service.getServiceInfo().getPort());
        assertEquals("HP Officejet Pro 8600", service.getDiscoveryInfo().getData().get("ty"));
        String host = service.getServiceInfo().getHost();
        assertEquals("printer1.local.", host);

        final BlockingQueue<InetAddress[]> resolved = new ArrayBlockingQueue<>(1);
        // Resolution is given 10 seconds. On expiry the listener puts an empty array, so the wait
        // below ends early and the test fails on the length check rather than waiting out its 20
        // seconds.
        manager.sheduleResolveAddress(host, new IMDNSAddressResolveListener() {
            @Override
            public void MDNSHostAddressDidResolve(String aHostName, InetAddress[] aHostAddresses) {
                resolved.add(aHostAddresses);
            }

            @Override
            public void MDNSHostAddressDidResolveTimeoutDidExpire(String aHostName) {
                resolved.add(new InetAddress[0]);
            }
        }, 10000);
        InetAddress[] addresses = resolved.poll(20, TimeUnit.SECONDS);
        assertNotNull(addresses);
        assertEquals(1, addresses.length);
        assertEquals("127.0.0.1", addresses[0].getHostAddress());
    }

    @Test
    public void stoppingTheManagerEndsItsSenderThread() throws Exception {
        final BlockingQueue<Thread> sender = new ArrayBlockingQueue<>(1);
        manager = new MDNSManager(new MulticastSocketChannel(RuntimeEnvironment.getApplication()),
                new MDNSManager.IStatusListener() {
                    @Override
                    public void MDNSManagerDidStart(MDNSManager aManager) {
                        // the start is reported from the sender thread
                        sender.add(Thread.currentThread());
                    }

                    @Override
                    public void MDNSManagerDidStop(MDNSManager aManager) {
                    }
                });
        manager.run();
        Thread thread = sender.poll(10, TimeUnit.SECONDS);
        assertNotNull(thread);

        manager.stop();
        // The field is cleared so tearDown does not stop the manager a second time.
        manager = null;
        // join returns after at most 10 seconds, and the thread must have ended by then.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
