/*
 * Checks that WPrintConnection holds a print intent sent before Android binds the wPrint service
 * and delivers it afterwards. A loopback ServerSocket stands for the printer and is handed to
 * LoopbackPrinter before each test. nextDocument collects bytes from that socket on a single
 * background thread. A Messenger whose Handler runs on the main looper collects the intents sent
 * back. The test sends the job, sees no reply yet, then idles until both the bytes and a reply
 * have arrived.
 */
package com.hp.eprint.local.wprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.hp.android.print.preview.PreviewTestSupport;
import com.hp.android.print.printer.manager.LoopbackPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The app's connection to the wPrint service takes print jobs from the moment it is made; what it
 * is handed before the service is bound waits, and goes out once Android has bound it. The printer
 * is a socket on this machine that takes what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class WPrintConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket printer;
    private final ExecutorService printerThread = Executors.newSingleThreadExecutor();
    private final List<Intent> replies = new CopyOnWriteArrayList<>();
    /**
     * Replies are added only when the main looper runs this handler. That is why the list is still
     * empty right after sendIntent and why the test must idle to see them.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add((Intent) msg.obj);
        }
    });

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and binding to the loopback address keeps the listener off
        // other interfaces.
        printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        LoopbackPrinter.bindWPrint(printer);
    }

    @After
    public void tearDown() throws Exception {
        // Interrupting the executor does not end a blocked accept. Closing the server socket
        // afterwards makes accept throw, which ends the loop in nextDocument.
        printerThread.shutdownNow();
        printer.close();
    }

    /** What the printer receives on the first connection that sends something. */
    private Future<byte[]> nextDocument() {
        return printerThread.submit(() -> {
            // Connections that close without sending anything are passed over, so only the first
            // connection that carries data completes the future.
            while (true) {
                try (Socket socket = printer.accept()) {
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at the end of the stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    if (data.size() > 0) {
                        return data.toByteArray();
                    }
                }
            }
        });
    }

    @Test
    public void aPhotoJobHandedOverBeforeWPrintIsBoundReachesThePrinter() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        // The accept loop is started before the job is sent, so the document is read as soon as a
        // connection arrives.
        Future<byte[]> received = nextDocument();
        // The job names the file, the printer address and a handle. The handle is echoed back in
        // the reply checked below.
        Intent job = new Intent("org.ralvino.intent.ACTION_PRINT")
                .setType("image/jpeg")
                .putExtra("file-list", new String[]{file.getPath()})
                .putExtra("printer-address", "127.0.0.1")
                .putExtra("print-job-handle", "photo-1")
                .putExtra("print-document-category", "Photo")
                .putExtra("copies", 1);

        // Android has not bound the service yet: the job waits in the connection
        WPrintConnection.getInstance().sendIntent(job, client);
        assertTrue(replies.isEmpty());

        // Idling runs the main looper, which lets the service bind and the queued job go out. The
        // wait ends only when both the bytes and a reply have arrived.
        PreviewTestSupport.idleUntil(() -> received.isDone() && !replies.isEmpty());
        // The printer must receive exactly the file's bytes, unchanged.
        assertArrayEquals(photo, received.get(1, TimeUnit.SECONDS));
        assertEquals("org.ralvino.intent.ACTION_RETURN_PRINT_STARTED", replies.get(0).getAction());
        assertEquals("photo-1", replies.get(0).getStringExtra("print-job-handle"));
    }
}
