/*
 * Writes debug log lines for a print job: the media sizes, media types and color modes derived
 * from an int value, plus the job's MIME type. dumpJob reads two ints from the intent, the job
 * attributes and the printer traits, and passes each through dumpAll. dumpAll logs the three enum
 * lists by constant name and then the MIME type.
 */
package com.hp.android.print.utils;

import android.content.Intent;

import com.hp.eprint.printer.data.ColorMode;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.printer.data.MediaType;

import java.util.List;

public class DebugUtil
{
    public static void dumpJob(String tag, Intent job)
    {
        // Both values default to 0 when the extra is absent.
        int attributes = job.getIntExtra("org.ralvino.intent.extra.ATTRIBUTES", 0);
        int traits = job.getIntExtra("org.ralvino.intent.extra.PRINTER_TRAITS", 0);

        Log.i(tag, "Dumping job attributes");
        dumpAll(tag, attributes, job);
        Log.i(tag, "Dumping printer traits");
        dumpAll(tag, traits, job);
    }

    public static void dumpAll(String tag, int attributes, Intent job)
    {
        dumpMediaSize(tag, attributes);
        dumpMediaTypes(tag, attributes);
        dumpColors(tag, attributes);

        // Because dumpAll runs once for attributes and once for traits, the MIME type is logged
        // twice per dumpJob.
        String mimeType = job.getType();
        Log.i(tag, "MimeType: " + mimeType);
    }

    private static <T extends Enum<T>> void dumpList(String tag, String name, List<T> list)
    {
        // Produces one line per list with names separated by spaces, for example "Colors: A B ";
        // an empty list logs just the label.
        StringBuilder sb = new StringBuilder(name + ": ");
        for (T mediaTrait : list)
        {
            sb.append(mediaTrait.name()).append(" ");
        }
        Log.i(tag, sb.toString());
    }

    public static void dumpMediaSize(String tag, int attributes)
    {
        List<MediaSize> list = MediaSize.getMediaSizes(attributes);
        dumpList(tag, "Media sizes", list);
    }

    public static void dumpMediaTypes(String tag, int attributes)
    {
        List<MediaType> list = MediaType.getMediaTypes(attributes);
        dumpList(tag, "Media types", list);
    }

    public static void dumpColors(String tag, int attributes)
    {
        List<ColorMode> list = ColorMode.getColorModes(attributes);
        dumpList(tag, "Colors", list);
    }
}
