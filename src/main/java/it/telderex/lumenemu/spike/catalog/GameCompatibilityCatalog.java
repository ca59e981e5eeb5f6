/*
 * Loads a bundled JSON compatibility asset and turns it into an unmodifiable list of title/version
 * records. `load` reads the asset with a byte cap and hands the text to `parse`, which checks the
 * schema version, entry count, allowed keys, field lengths, status text and uniqueness. Any
 * failure gives an empty catalogue instead of an exception. `resolve` then answers lookups from
 * that list: an exact version match wins, then a versionless record, and otherwise a fresh
 * NOT_TESTED entry is made.
 */
package it.telderex.lumenemu.spike.catalog;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict, bounded loader for the bundled compatibility catalogue asset. */
public final class GameCompatibilityCatalog {
    private static final String TAG = "LumenCompatibility";
    private static final String ASSET_NAME = "GameCompatibility.json";
    private static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Counted in raw bytes as they are read, before any decoding or parsing.
     */
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    /**
     * The length limits below are `String.length()` values, so they count UTF-16 units, not bytes.
     */
    private static final int MAX_ENTRY_COUNT = 4_096;
    private static final int MAX_TITLE_ID_LENGTH = 64;
    private static final int MAX_VERSION_LENGTH = 64;
    private static final int MAX_SUMMARY_LENGTH = 4_096;

    /** Built-in entry for the Succi benchmark. */
    public static Entry bundledSucciBenchmark() {
        // Built in code, not read from the asset, so it exists even when the asset fails to load.
        return new Entry(
                "SUCC00001",
                "1.00",
                Status.DEMO_BENCHMARK,
                "Choose a test from Succi's in-game menu. The manual controller test uses "
                        + "level 1 with touch or a gamepad. The automatic graphics test plays "
                        + "level 8, warms up for 5 seconds and measures unlocked FPS for 30 seconds. "
                        + "Succi shows the average FPS and a return-to-menu option at the end."
        );
    }

    private final List<Entry> entries;

    private GameCompatibilityCatalog(List<Entry> entries) {
        // The copy keeps later changes to the caller's list out of the catalogue, and the wrapper
        // makes the list read-only.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** Loads the catalogue or falls back to an empty catalogue. */
    public static GameCompatibilityCatalog load(Context context) {
        // Try-with-resources closes the asset stream on both the success path and the fallback
        // path.
        try (InputStream input = context.getAssets().open(ASSET_NAME)) {
            byte[] bytes = readBounded(input);
            GameCompatibilityCatalog catalog = parse(new String(bytes, StandardCharsets.UTF_8));
            Log.i(TAG, "LUMEN_COMPATIBILITY state=loaded entries=" + catalog.entries.size());
            return catalog;
        } catch (IOException | JSONException | RuntimeException exception) {
            Log.w(TAG, "LUMEN_COMPATIBILITY state=fallback error="
                    + exception.getClass().getSimpleName());
            return new GameCompatibilityCatalog(Collections.emptyList());
        }
    }

    /** Resolves an exact version first, then falls back to any-version data. */
    public Entry resolve(String titleId, String appVersion) {
        // An empty version means "any version" and is only remembered, because a later exact match
        // must still win. Example with entries (A,"") and (A,"1.01"): resolve(A,"1.01") returns
        // the second, resolve(A,"1.02") returns the first, and resolve(B,"1.01") returns a new
        // NOT_TESTED entry with an empty summary.
        Entry versionless = null;
        for (Entry entry : entries) {
            if (!entry.titleId.equals(titleId)) {
                continue;
            }
            if (!entry.version.isEmpty() && entry.version.equals(appVersion)) {
                return entry;
            }
            if (entry.version.isEmpty()) {
                versionless = entry;
            }
        }
        if (versionless != null) {
            return versionless;
        }
        // The synthesized entry is never stored, so each call returns a new object.
        return new Entry(titleId, appVersion, Status.NOT_TESTED, "");
    }

    private static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int total = 0;
        // Reads until end of stream. Zero-length reads are skipped without counting.
        for (int read; (read = input.read(buffer)) >= 0; ) {
            if (read == 0) {
                continue;
            }
            total += read;
            // The total is checked before writing, so the buffer never holds more than
            // MAX_FILE_BYTES.
            if (total > MAX_FILE_BYTES) {
                throw new IOException("compatibility catalogue exceeds size limit");
            }
            output.write(buffer, 0, read);
        }
        // An empty asset counts as an error and leads to the fallback, not to an empty but valid
        // catalogue.
        if (total == 0) {
            throw new IOException("compatibility catalogue is empty");
        }
        return output.toByteArray();
    }

    private static GameCompatibilityCatalog parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // The root may hold only these two keys, and both must be present and not JSON null.
        requireFields(root, setOf("schema_version", "games"));
        if (root.getInt("schema_version") != CURRENT_SCHEMA_VERSION) {
            throw new JSONException("unsupported compatibility schema");
        }

        JSONArray games = root.getJSONArray("games");
        // The count is checked before the loop, so an oversized array is rejected before any entry
        // is built.
        if (games.length() > MAX_ENTRY_COUNT) {
            throw new JSONException("too many compatibility entries");
        }

        List<Entry> parsed = new ArrayList<>(games.length());
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < games.length(); index++) {
            JSONObject item = games.getJSONObject(index);
            // All four keys are allowed, but only title_id and status are required. A missing
            // app_version or summary becomes "".
            requireFields(
                    item,
                    setOf("title_id", "app_version", "status", "summary"),
                    setOf("title_id", "status")
            );
            String titleId = item.getString("title_id");
            String version = item.optString("app_version", "");
            String summary = item.optString("summary", "");
            // An empty title is rejected. An empty version is allowed, because it marks an
            // any-version record.
            if (titleId.isEmpty()
                    || titleId.length() > MAX_TITLE_ID_LENGTH
                    || version.length() > MAX_VERSION_LENGTH
                    || summary.length() > MAX_SUMMARY_LENGTH) {
                throw new JSONException("compatibility field has invalid length");
            }
            Status status = Status.fromJson(item.getString("status"));
            // The NUL separator keeps keys distinct: ("AB","C") gives "AB\0C" and ("A","BC") gives
            // "A\0BC". So at most one versionless record can exist per title.
            if (!seen.add(titleId + '\0' + version)) {
                throw new JSONException("duplicate compatibility entry");
            }
            parsed.add(new Entry(titleId, version, status, summary));
        }
        return new GameCompatibilityCatalog(parsed);
    }

    private static void requireFields(JSONObject object, Set<String> fields) throws JSONException {
        requireFields(object, fields, fields);
    }

    /**
     * Rejects any key outside knownFields first, then requires every field in requiredFields to be
     * present and not JSON null.
     */
    private static void requireFields(
            JSONObject object,
            Set<String> knownFields,
            Set<String> requiredFields
    ) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            if (!knownFields.contains(keys.next())) {
                throw new JSONException("unknown compatibility field");
            }
        }
        for (String field : requiredFields) {
            if (!object.has(field) || object.isNull(field)) {
                throw new JSONException("missing compatibility field");
            }
        }
    }

    private static Set<String> setOf(String... values) {
        HashSet<String> set = new HashSet<>();
        Collections.addAll(set, values);
        return set;
    }

    /**
     * Each constant's key matches the exact text that `fromJson` accepts.
     */
    public enum Status {
        PLAYABLE("playable", "Playable"),
        ALMOST_PLAYABLE("almost_playable", "Almost playable"),
        BOOTS_ONLY("boots_only", "Boots only"),
        DEMO_BENCHMARK("demo_benchmark", "Demo benchmark"),
        NOT_TESTED("not_tested", "Not tested"),
        NOT_PLAYABLE("not_playable", "Not playable");

        private final String key;
        private final String label;

        Status(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /** Returns the stable text form used in the compatibility asset. */
        public String getKey() {
            return key;
        }

        /** Returns the display label. */
        public String getLabel() {
            return label;
        }

        /**
         * Matching is exact and case-sensitive. An unknown value throws, so one bad status fails
         * the whole catalogue.
         */
        static Status fromJson(String value) throws JSONException {
            switch (value) {
                case "playable":
                    return PLAYABLE;
                case "almost_playable":
                    return ALMOST_PLAYABLE;
                case "boots_only":
                    return BOOTS_ONLY;
                case "demo_benchmark":
                    return DEMO_BENCHMARK;
                case "not_tested":
                    return NOT_TESTED;
                case "not_playable":
                    return NOT_PLAYABLE;
                default:
                    throw new JSONException("unknown compatibility status");
            }
        }

    }

    /** Immutable compatibility data for a title. */
    public static final class Entry {
        private final String titleId;
        private final String version;
        private final Status status;
        private final String summary;

        Entry(String titleId, String version, Status status, String summary) {
            this.titleId = titleId;
            this.version = version;
            this.status = status;
            this.summary = summary;
        }

        /** Returns the title identifier attached to this record. */
        public String getTitleId() {
            return titleId;
        }

        /** Returns the specific application version, or empty for a broad record. */
        public String getVersion() {
            return version;
        }

        /** Returns the compatibility classification. */
        public Status getStatus() {
            return status;
        }

        /** Returns the compatibility note. */
        public String getSummary() {
            return summary;
        }
    }
}
