/*
 * Builds the inputs the preview screens receive in the tests and the waits the tests use. image
 * and pdf write real files under dir(), and printIntent wraps them as file URIs in a print
 * request. acceptDataUsage sets up app state and must run before any screen is built. idleUntil
 * runs the main looper while the clock moves on, and startedService and resolve read what
 * Robolectric recorded. All members are static, and the private constructor prevents instances.
 */
package com.hp.android.print.preview;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import android.os.Environment;
import android.os.Looper;

import com.hp.blediscover.BleDiscoveryService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Files and intents the preview screens are handed by the rest of the program in the tests.
 */
public final class PreviewTestSupport {

    private PreviewTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Accepts the data usage agreement, as a user who has used the program before, and leaves the
     * BLE scanner service unbound, as on a device without Bluetooth LE, with its storage mounted.
     */
    public static void acceptDataUsage() {
        // commit writes at once, so the value is stored before any screen reads the preference.
        context().getSharedPreferences("DataCollectionPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("DataCollectionPreferences.Accepted", true).commit();
        // A component declared unbindable makes bindService to it fail.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context(), BleDiscoveryService.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static File dir() {
        // A fixed folder under the app's external files dir; mkdirs returns false when the folder
        // already exists, which is ignored.
        File dir = new File(context().getExternalFilesDir(null), "preview-test");
        dir.mkdirs();
        return dir;
    }

    /** A real image file of the given size, in the format the name's extension names. */
    public static File image(String name, int width, int height) throws IOException {
        // RGB without alpha, which both the PNG and the JPEG writers accept.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        // A centred oval half the image's size: for 1200 × 800 it sits at (300, 200) and is 600 ×
        // 400.
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        File file = new File(dir(), name);
        // Any name not ending in .png is written as JPEG.
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /** A PDF whose pages all have the given media box, e.g. "0 0 612 792". */
    public static File pdf(String name, int pages, String mediaBox) throws IOException {
        // Object 1 is the catalog, which points to object 2, the page tree.
        StringBuilder body = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        // The page count and the media box are set once on the page tree.
        body.append("2 0 obj << /Type /Pages /Count ").append(pages).append(" /MediaBox [").append(mediaBox).append("] >> endobj\n");
        for (int i = 0; i < pages; i++) {
            // Page objects are numbered from 3, so five pages are objects 3 to 7.
            body.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        body.append("%%EOF\n");
        File file = new File(dir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The text is plain ASCII, so each character becomes one byte.
        out.write(body.toString().getBytes(StandardCharsets.US_ASCII));
        out.close();
        return file;
    }

    /** The print request the program's screens send for the given files. */
    public static Intent printIntent(String mimeType, File... files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        Intent intent = new Intent("org.ralvino.intent.action.PRINT");
        intent.setType(mimeType);
        // The files travel as a list of file URIs under the data array extra.
        intent.putParcelableArrayListExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);
        return intent;
    }

    /** Something the screen shows once work on other threads has come back. */
    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the main thread's work until the condition holds, for at most ten seconds. The clock moves
     * on by the time waited, as it does on a device, so work the app posts with a delay comes too
     * (the print screen shows a job's end half a second after it fills its progress bar).
     */
    public static void idleUntil(Condition condition) throws InterruptedException {
        // A deadline on the real clock, ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        // Runs everything already due before the first check.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there in time");
            }
            // The real sleep gives other threads time to work; idleFor then moves the looper's
            // clock on 20 ms and runs tasks that are due by then.
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The activity Android would start for the intent, as its manifest declares. */
    public static String resolve(Intent intent) {
        // The class name of the activity that the package manager resolves the intent to.
        return context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /** The next start of the service for the action, waiting up to ten seconds for it. */
    public static Intent startedService(Application app, Class<?> serviceClass, String action) throws InterruptedException {
        // At most 1000 reads; an empty read costs at least 10 ms, so this gives up after about ten
        // seconds.
        for (int i = 0; i < 1000; i++) {
            // Each read removes an intent from the queue, so starts that do not match are dropped
            // for good.
            Intent intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
            if (intent == null) {
                // A condition that always holds makes idleUntil run the looper just once.
                idleUntil(() -> true);
                Thread.sleep(10);
            } else if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())
                    && action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError(serviceClass.getSimpleName() + " was not started for " + action);
    }
}
