/*
 * Reads and writes JSON files through JsonAdapter pairs. read and write open the file and hand the
 * stream to an adapter. timedAdapter wraps a value adapter so each value is stored with its
 * timestamp, and mapAdapter builds on it to store a TimedMap as one object keyed by map key.
 * BUNDLE_ADAPTER lets Bundles of strings, ints and nulls serve as values.
 */
package com.hp.blediscover.util;

import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class JsonStore {

    /**
     * Only string, integer and null entries round-trip; on read every JSON number goes through
     * nextInt, and a JSON null is stored as a null string.
     */
    public static JsonAdapter<Bundle> BUNDLE_ADAPTER = new JsonAdapter<Bundle>() {
        @Override
        public Bundle read(JsonReader in) throws IOException {
            in.beginObject();
            Bundle b = new Bundle();
            while (in.hasNext()) {
                String key = in.nextName();
                switch (in.peek()) {
                    case STRING:
                        b.putString(key, in.nextString());
                        break;
                    case NUMBER:
                        b.putInt(key, in.nextInt());
                        break;
                    case NULL:
                        b.putString(key, null);
                        in.nextNull();
                        break;
                    // Booleans, arrays and nested objects are skipped, so their keys vanish from
                    // the Bundle.
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            return b;
        }

        @Override
        public void write(JsonWriter out, Bundle input) throws IOException {
            out.beginObject();

            for (String key : input.keySet()) {
                Object o = input.get(key);

                out.name(key);
                if (o == null) {
                    out.nullValue();
                } else if (o instanceof String) {
                    out.value((String) o);
                } else if (o instanceof Integer) {
                    out.value((Integer) o);
                } else {
                    // Any other value type, such as a long or a boolean, stops the write with an
                    // IOException.
                    throw new IOException("Unrecognized class for " + key + ": " + o + "::" + o.getClass().getSimpleName());
                }
            }

            out.endObject();
        }
    };

    public interface JsonAdapter<T> {
        void write(JsonWriter out, T input) throws IOException;

        T read(JsonReader in) throws IOException;
    }

    public static <V> JsonAdapter<TimedMap<String, V>> mapAdapter(JsonAdapter<V> valueAdapter) {
        final JsonAdapter<TimedValue<V>> adapter = timedAdapter(valueAdapter);
        return new JsonAdapter<TimedMap<String, V>>() {
            @Override
            public TimedMap<String, V> read(JsonReader in) throws IOException {
                // With Long.MAX_VALUE as TTL, loaded entries practically never age out however old
                // their stored times are.
                TimedMap<String, V> out = new TimedMap<>(Long.MAX_VALUE);

                in.beginObject();
                while (in.hasNext()) {
                    // putTimed keeps the time read from the file rather than stamping the current
                    // time, so ages survive a save and load.
                    out.putTimed(in.nextName(), adapter.read(in));
                }
                in.endObject();

                return out;
            }

            @Override
            public void write(JsonWriter out, TimedMap<String, V> data) throws IOException {
                out.beginObject();
                // Iterates the raw entries, so entries that are stale but not yet pruned are
                // written as well.
                for (Map.Entry<String, TimedValue<V>> e : data.getEntries().entrySet()) {
                    out.name(e.getKey());
                    adapter.write(out, e.getValue());
                }
                out.endObject();
            }
        };
    }


    /**
     * A missing file surfaces as the FileNotFoundException from FileReader; the reader is closed
     * whatever happens, and errors while closing are dropped.
     */
    public static <V> V read(File in, JsonAdapter<V> adapter) throws IOException {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(in));

            return adapter.read(reader);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    public static <V> void write(File out, JsonAdapter<V> adapter, V data) throws IOException {
        JsonWriter writer = null;
        try {
            // FileWriter truncates any existing file before the adapter writes.
            writer = new JsonWriter(new FileWriter(out));
            adapter.write(writer, data);
            writer.close();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Short field names for each timed value, written as {"at": time, "v": value}.
     */
    private static String TIME_KEY = "at";
    private static String VALUE_KEY = "v";

    public static <V> JsonAdapter<TimedValue<V>> timedAdapter(final JsonAdapter<V> valueAdapter) {
        return new JsonAdapter<TimedValue<V>>() {
            @Override
            public TimedValue<V> read(JsonReader in) throws IOException {
                V value = null;
                Long time = null;

                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    // Keys may come in any order, and unknown keys are skipped.
                    if (key.equals(TIME_KEY)) {
                        time = in.nextLong();
                    } else if (key.equals(VALUE_KEY)) {
                        value = valueAdapter.read(in);
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();

                // A missing time or value, or a value the adapter reads as null, rejects the whole
                // entry with an IOException.
                if (time == null || value == null) {
                    throw new IOException("Missing TimeValue");
                }

                return new TimedValue<>(value, time);
            }

            @Override
            public void write(JsonWriter out, TimedValue<V> input) throws IOException {
                out.beginObject();
                out.name(TIME_KEY);
                out.value(input.getTime());
                out.name(VALUE_KEY);
                valueAdapter.write(out, input.getValue());
                out.endObject();
            }
        };
    }
}
