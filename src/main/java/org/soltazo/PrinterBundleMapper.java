/*
 * Turns printer capability Bundles into PrinterCapabilities made of option enums, and maps some
 * enums back to strings. Each get method reads one string list from the Bundle and runs it through
 * ValueMapper.mapValues against a static lookup map, dropping unknown strings;
 * toPrinterCapabilities calls these methods in a fixed order and adds a margin type. The lookup
 * maps are shared static state, and MEDIA_TYPE_MAP grows at runtime, so getMediaTypes must run
 * before getReadyCaps for newly seen media types to resolve.
 */
package org.soltazo;

import android.os.Bundle;
import android.text.TextUtils;

import com.hp.android.print.printer.PrinterCapabilities;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ColorMode;
import com.hp.eprint.options.DuplexMode;
import com.hp.eprint.options.MarginType;
import com.hp.eprint.options.MediaCategory;
import com.hp.eprint.options.Orientation;
import com.hp.eprint.options.PaperSize;
import com.hp.eprint.options.PaperTray;
import com.hp.eprint.options.PaperType;
import com.hp.eprint.options.PrintQuality;
import com.hp.eprint.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterBundleMapper {

    private static final String LOG_TAG = PrinterBundleMapper.class.getName();

    private static class ValueMapper<T> {
        /**
         * Returns a new list, empty when values is null. Strings absent from the map are skipped,
         * while the order and duplicates of known strings are kept; for example, ["high", "ultra",
         * "draft"] against QUALITY_MAP gives [BEST, FAST_DRAFT].
         */
        private ArrayList<T> mapValues(List<String> values, HashMap<String, T> valueMapper) {
            ArrayList<T> mappedValues = new ArrayList<T>();
            if (values != null) {
                for (String capability : values) {
                    T ppCap = valueMapper.get(capability);
                    if (ppCap != null) {
                        mappedValues.add(ppCap);
                    }
                }
            }
            return mappedValues;
        }

        /**
         * Scans linearly for the first key whose value equals val and returns the empty string
         * when none matches. HashMap order is unspecified, so if two keys hold equal values,
         * either key may come back.
         */
        private String findKey(T val, HashMap<String, T> hashTable) {
            String result = "";
            for (Map.Entry<String, T> entry : hashTable.entrySet()) {
                if (entry.getValue().equals(val)) {
                    return entry.getKey();
                }
            }
            return result;
        }
    }

    /**
     * Double-brace initialisation builds each map as an anonymous HashMap subclass, filled once
     * when the class loads; the string keys are what the Bundle lists carry.
     */
    private static final HashMap<String, PrintQuality> QUALITY_MAP = new HashMap<String, PrintQuality>() {{
        put("auto", PrintQuality.AUTO);
        put("draft", PrintQuality.FAST_DRAFT);
        put("normal", PrintQuality.NORMAL);
        put("high", PrintQuality.BEST);
    }};

    private static final HashMap<String, Orientation> ORIENTATION_MAP = new HashMap<String, Orientation>() {{
        put("portrait", Orientation.PORTRAIT);
        put("landscape", Orientation.LANDSCAPE);
        put("auto", Orientation.AUTO);
    }};

    /**
     * DUPLEX_MAP and SIDES_MAP hold the same three pairs. getSides reads through SIDES_MAP but
     * duplexToString looks up DUPLEX_MAP, so an edit to one must be copied to the other to keep
     * both directions in step.
     */
    private static final HashMap<String, DuplexMode> DUPLEX_MAP = new HashMap<String, DuplexMode>() {{
        put("one-sided", DuplexMode.NONE);
        put("two-sided-long-edge", DuplexMode.BOOK);
        put("two-sided-short-edge", DuplexMode.TABLET);
    }};

    private static final HashMap<String, PaperSize> MEDIA_SIZE_MAP = new HashMap<String, PaperSize>() {{
        put("na_letter_8.5x11in", PaperSize.LETTER);
        put("iso_a4_210x297mm", PaperSize.A4);
        put("iso_a5_148x210mm", PaperSize.A5);
        put("na_super-b_13x19in", PaperSize.SUPER_B);
        put("jis_b4_257x364mm", PaperSize.JIS_B4);
        put("jis_b5_182x257mm", PaperSize.JIS_B5);
        put("iso_b4_250x353mm", PaperSize.ISO_B4);
        put("iso_b5_176x250mm", PaperSize.ISO_B5);
        put("na_index-3x5_3x5in", PaperSize.SIZE_3x5);
        put("oe_photo-l_3.5x5in", PaperSize.SIZE_3_5x5);
        put("na_index-4x6_4x6in", PaperSize.SIZE_4x6);
        put("na_5x7_5x7in", PaperSize.SIZE_5x7);
        put("na_legal_8.5x14in", PaperSize.LEGAL);
    }};

    /**
     * auto and stationery both map to PaperType.fromString("Plain"), so if those calls give equal
     * values, mediaTypeToString of that type may return either key. getMediaTypes also adds
     * entries to this map at runtime.
     */
    private static final HashMap<String, PaperType> MEDIA_TYPE_MAP = new HashMap<String, PaperType>() {{
        put("auto", PaperType.fromString("Plain"));
        put("stationery", PaperType.fromString("Plain"));
        put("photographic-glossy", PaperType.fromString("HPPhoto"));
    }};

    private static final HashMap<String, ColorMode> COLOR_MODE_MAP = new HashMap<String, ColorMode>() {{
        // colorModeToString returns "" for every ColorMode except GREY_CMY and COLOR.
        put("monochrome", ColorMode.GREY_CMY);
        put("color", ColorMode.COLOR);
    }};

    private static final HashMap<String, DuplexMode> SIDES_MAP = new HashMap<String, DuplexMode>() {{
        put("one-sided", DuplexMode.NONE);
        put("two-sided-short-edge", DuplexMode.TABLET);
        put("two-sided-long-edge", DuplexMode.BOOK);
    }};

    private static final HashMap<String, MediaCategory> MEDIA_SOURCE_MAP = new HashMap<String, MediaCategory>() {{
        // auto maps to GENERIC_MEDIA, the same value getReadyCaps uses for an unknown media-source
        // string.
        put("auto", MediaCategory.GENERIC_MEDIA);
        put("main", MediaCategory.MAIN);
        put("photo", MediaCategory.PHOTO);
        put("tray-1", MediaCategory.TRAY_1);
        put("tray-2", MediaCategory.TRAY_2);
        put("tray-3", MediaCategory.TRAY_3);
        put("tray-4", MediaCategory.TRAY_4);
        put("tray-5", MediaCategory.TRAY_5);
        put("tray-6", MediaCategory.TRAY_6);
        put("side", MediaCategory.SIDE);
        put("alternate", MediaCategory.ALTERNATE);
        put("alternate-roll", MediaCategory.ALTERNATE_ROLL);
        put("main-roll", MediaCategory.MAIN_ROLL);
        put("main-tray", MediaCategory.MAIN_TRAY);
        put("alternate-tray", MediaCategory.ALTERNATE_TRAY);
        put("manual", MediaCategory.MANUAL);
        put("top", MediaCategory.TOP);
    }};

    /**
     * Fills each capability list in this order. getMediaTypes comes before getReadyCaps so that
     * media types it adds to MEDIA_TYPE_MAP resolve in the ready caps, which would otherwise get a
     * null media type. Each getter logs the whole bundle.
     */
    public static PrinterCapabilities toPrinterCapabilities(Bundle bundle) {
        PrinterCapabilities printerCapabilities = new PrinterCapabilities();
        printerCapabilities.getPrintQualities().addAll(getPrintQuality(bundle));
        printerCapabilities.getMediaSizes().addAll(getMediaSizes(bundle));
        printerCapabilities.getMediaTypes().addAll(getMediaTypes(bundle));
        printerCapabilities.getColorModes().addAll(getColorModes(bundle));
        printerCapabilities.getSidesDuplexes().addAll(getSides(bundle));
        printerCapabilities.getMediaSources().addAll(getMediaSources(bundle));
        printerCapabilities.getMedias().addAll(getReadyCaps(bundle));

        // getBoolean gives false for a missing key, so a bundle without full-bleed-supported gets
        // MarginType.NONE.
        if (bundle.getBoolean("full-bleed-supported")) {
            printerCapabilities.getMarginTypes().add(MarginType.MARGIN_LESS);
        } else {
            //this means NO full bleed, marker not supported
            printerCapabilities.getMarginTypes().add(MarginType.NONE);
        }

        return printerCapabilities;
    }

    public static String colorModeToString(ColorMode mode) {
        // Reverse lookups: each returns the map key for the value, or "" when the value is not in
        // the map; for example, qualityToString(BEST) gives "high".
        return new ValueMapper<ColorMode>().findKey(mode, COLOR_MODE_MAP);
    }

    public static String duplexToString(DuplexMode mode) {
        return new ValueMapper<DuplexMode>().findKey(mode, DUPLEX_MAP);
    }

    public static String mediaTypeToString(PaperType mode) {
        return new ValueMapper<PaperType>().findKey(mode, MEDIA_TYPE_MAP);
    }

    public static String orientationToString(Orientation mode) {
        return new ValueMapper<Orientation>().findKey(mode, ORIENTATION_MAP);
    }

    public static String qualityToString(PrintQuality mode) {
        return new ValueMapper<PrintQuality>().findKey(mode, QUALITY_MAP);
    }

    public static ArrayList<PrintQuality> getPrintQuality(Bundle bundle) {
        // A missing print-quality key yields a null list and so an empty result.
        List<String> values = bundle.getStringArrayList("print-quality");
        Logger.info(LOG_TAG, "Values returned from wPrint: " + bundle);
        return new ValueMapper<PrintQuality>().mapValues(values, QUALITY_MAP);
    }

    public static ArrayList<PaperSize> getMediaSizes(Bundle bundle) {
        List<String> values = bundle.getStringArrayList("media-size-name");
        Logger.info(LOG_TAG, "Values returned from wPrint: " + bundle);
        return new ValueMapper<PaperSize>().mapValues(values, MEDIA_SIZE_MAP);
    }

    public static ArrayList<PaperType> getMediaTypes(Bundle bundle) {
        List<String> values = bundle.getStringArrayList("media-type");

        // Appending auto when it is absent makes the result include the type auto maps to; a null
        // list stays null and gives an empty result.
        if (values != null && !values.contains("auto")) {
            values.add("auto");
        }
        ArrayList<Bundle> readyCaps = bundle.getParcelableArrayList("ready-caps");

        // Unknown media-type strings are learned only when ready-caps is non-empty: each becomes a
        // MEDIA_TYPE_MAP entry built by PaperType.fromString and is kept for later calls. For
        // example, ["stationery", "glossy-x"] with ready caps gives, after auto is appended, the
        // types for stationery, glossy-x and auto, the first and last both from "Plain".
        if (!AndroidUtils.isCollectionEmpty(readyCaps) && values != null) {
            for (String mediaType : values) {
                if (mediaType != null) {
                    if (!MEDIA_TYPE_MAP.containsKey(mediaType)) {
                        // Media Type found dynamically for this printer
                        Logger.info(LOG_TAG, "New supported media type = " + mediaType);
                        MEDIA_TYPE_MAP.put(mediaType, PaperType.fromString(mediaType));
                    }
                }
            }
        }

        Logger.info(LOG_TAG, "Values returned from wPrint: " + bundle);
        // Must follow the learning loop, or newly seen strings would be dropped as unknown.
        return new ValueMapper<PaperType>().mapValues(values, MEDIA_TYPE_MAP);
    }

    public static ArrayList<ColorMode> getColorModes(Bundle bundle) {
        List<String> values = bundle.getStringArrayList("print-color-mode");
        Logger.info(LOG_TAG, "Values returned from wPrint: " + bundle);
        return new ValueMapper<ColorMode>().mapValues(values, COLOR_MODE_MAP);
    }

    public static ArrayList<DuplexMode> getSides(Bundle bundle) {
        List<String> values = bundle.getStringArrayList("sides");
        Logger.info(LOG_TAG, "Values returned from wPrint: " + bundle);
        return new ValueMapper<DuplexMode>().mapValues(values, SIDES_MAP);
    }

    public static ArrayList<MediaCategory> getMediaSources(Bundle bundle) {
        List<String> values = bundle.getStringArrayList("media-source");
        Logger.info(LOG_TAG, "Values returned from wPrint: " + bundle);
        return new ValueMapper<MediaCategory>().mapValues(values, MEDIA_SOURCE_MAP);
    }

    public static ArrayList<PaperTray> getReadyCaps(Bundle bundle) {
        ArrayList<PaperTray> readyCaps = new ArrayList<PaperTray>();
        // Each ready-caps entry becomes one PaperTray; a null or empty list gives an empty result.
        ArrayList<Bundle> values = bundle.getParcelableArrayList("ready-caps");

        if (!AndroidUtils.isCollectionEmpty(values)) {
            for (Bundle nextCap : values) {
                PaperTray oneCap = new PaperTray();

                String key = nextCap.getString("media-source");
                // TextUtils.isEmpty treats null and "" alike and leaves the field unset; an
                // unknown source string falls back to GENERIC_MEDIA.
                if (!TextUtils.isEmpty(key)) {
                    MediaCategory mediaSource = MEDIA_SOURCE_MAP.get(key);
                    if (mediaSource == null) {
                        mediaSource = MediaCategory.GENERIC_MEDIA;
                    }
                    oneCap.setMediaSource(mediaSource);
                }

                key = nextCap.getString("media-type");
                if (!TextUtils.isEmpty(key)) {
                    // Unlike the source, an unknown media type or size string is set as null,
                    // because get returns null for a missing key.
                    PaperType type = MEDIA_TYPE_MAP.get(key);
                    oneCap.setMediaType(type);
                }

                key = nextCap.getString("media-size-name");
                if (!TextUtils.isEmpty(key)) {
                    PaperSize size = MEDIA_SIZE_MAP.get(key);
                    oneCap.setMediaSize(size);
                }

                // getInt gives 0 for a missing dimension or margin key.
                oneCap.setXDimension(nextCap.getInt("x-dimension"));
                oneCap.setYDimension(nextCap.getInt("y-dimension"));
                oneCap.setMarginLeft(nextCap.getInt("printer-margin-left"));
                oneCap.setMarginTop(nextCap.getInt("printer-margin-top"));
                oneCap.setMarginRight(nextCap.getInt("printer-margin-right"));
                oneCap.setMarginBottom(nextCap.getInt("printer-margin-bottom"));
                readyCaps.add(oneCap);
            }
        }

        return readyCaps;
    }

    /********************************** Special values **********************************/

    public static String getPrinterMakeModel(Bundle bundle) {
        // These pass-through readers return null when the key is absent.
        return bundle.getString("printer-make-model");
    }

    public static String getPrinterAddress(Bundle bundle) {
        return bundle.getString("printer-address");
    }

    public static ArrayList<String> getPrinterIconUrls(Bundle bundle) {
        return bundle.getStringArrayList("printer-icon-urls");
    }

    public static String getDeviceIdentifier(Bundle bundle) {
        return bundle.getString("device-identifier");
    }
}
