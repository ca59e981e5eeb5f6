/*
 * Validates and canonicalizes PS5 performance settings JSON, stores it in private
 * SharedPreferences, and carries a snapshot of it on launch Intents. canonicalize size-checks the
 * text with checkedPayload, then hands it to a native canonicalizer whose library is loaded on
 * first use. save and saved both go through canonicalize, so the stored and returned text is
 * always canonical. forward attaches the saved settings to an Intent, and runtimeSnapshot reads
 * them back; both require supportsSnapshot to hold.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

/** Canonical PS5 performance settings carried with direct launches. */
final class Ps5PerformanceSettings {
    static final String ENVIRONMENT = "LUMEN_PS5_PERFORMANCE_SETTINGS";

    /**
     * Applies both to the UTF-16 length and to the UTF-8 byte count of the text.
     */
    static final int MAXIMUM_JSON_BYTES = 4096;

    private static final String PREFERENCES = "lumen.runtime";
    private static final String KEY = "ps5PerformanceSettingsV1";
    private static final String SNAPSHOT_EXTRA =
        "lumen.internal.ps5PerformanceSnapshotV1";

    /**
     * Read and written only inside the synchronized canonicalize, so the library is loaded at most
     * once.
     */
    private static boolean nativeLoaded;

    private Ps5PerformanceSettings() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Throws IllegalArgumentException for a non-string, an empty string, an oversized string or
     * one with NUL, and also when the native code returns null.
     */
    static synchronized String canonicalize(String json) {
        checkedPayload(json);
        if (!nativeLoaded) {
            System.loadLibrary("lumen_android_dashboard");
            nativeLoaded = true;
        }
        String canonical = nativeCanonicalizeJson(json);
        if (canonical == null) {
            throw new IllegalArgumentException("Invalid PS5 performance settings JSON");
        }
        return canonical;
    }

    static void save(Context context, String json) {
        String canonical = canonicalize(json);
        // commit writes synchronously, so a failed write surfaces here as an exception.
        if (!preferences(context).edit().putString(KEY, canonical).commit()) {
            throw new IllegalStateException("Could not save PS5 performance settings");
        }
    }

    static String saved(Context context) {
        // When nothing has been saved, "{}" is canonicalized and returned.
        return canonicalize(preferences(context).getString(KEY, "{}"));
    }

    static boolean supportsSnapshot(
        boolean nativeRuntime, boolean ps5Target, String resolvedRuntimeId
    ) {
        return !nativeRuntime && ps5Target && CpuTranslator.FEX.equals(resolvedRuntimeId);
    }

    static void forward(
        Context context, Intent launch, boolean nativeRuntime,
        String resolvedRuntimeId
    ) {
        // forward assumes a PS5 target; for any other runtime it leaves the Intent untouched.
        if (!supportsSnapshot(nativeRuntime, true, resolvedRuntimeId)) {
            return;
        }
        launch.putExtra(SNAPSHOT_EXTRA, saved(context));
    }

    /**
     * Returns null when unsupported and absent, "{}" when supported and absent, and otherwise the
     * checked payload; that payload is size-checked but not canonicalized. A snapshot present for
     * an unsupported runtime is an error.
     */
    static String runtimeSnapshot(
        boolean present, Object value, boolean nativeRuntime,
        boolean ps5Target, String resolvedRuntimeId
    ) {
        if (!supportsSnapshot(nativeRuntime, ps5Target, resolvedRuntimeId)) {
            if (present) {
                throw new IllegalArgumentException(
                    "PS5 settings require the direct PS5 FEX runtime"
                );
            }
            return null;
        }
        return present ? checkedPayload(value) : "{}";
    }

    static String runtimeSnapshot(
        Intent launch, boolean nativeRuntime, String resolvedRuntimeId
    ) {
        // A null Intent counts as having no snapshot.
        boolean present = launch != null && launch.hasExtra(SNAPSHOT_EXTRA);
        return runtimeSnapshot(
            present,
            present ? launch.getExtras().get(SNAPSHOT_EXTRA) : null,
            nativeRuntime, true, resolvedRuntimeId
        );
    }

    private static String checkedPayload(Object value) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(
                "PS5 performance snapshot must be a JSON string"
            );
        }
        // The cheap char-length check runs before encoding; the byte check is still needed because
        // multi-byte characters grow when encoded. For example, 2000 "é" characters encode to 4000
        // bytes and pass, while 2100 encode to 4200 bytes and fail.
        if (((String) value).isEmpty()
            || ((String) value).length() > MAXIMUM_JSON_BYTES
            || ((String) value).indexOf('\0') >= 0
            || ((String) value).getBytes(StandardCharsets.UTF_8).length
                > MAXIMUM_JSON_BYTES) {
            throw new IllegalArgumentException(
                "PS5 performance snapshot has an invalid size or NUL"
            );
        }
        return (String) value;
    }

    private static native String nativeCanonicalizeJson(String json);
}
