/*
 * Stores two PS4 compatibility switches, extended audio and accurate image reads, in shared
 * preferences and carries them to the runtime. On the launcher side, forward copies the stored
 * values into the runtime intent as Boolean extras. On the runtime side, configureRuntime reads
 * those extras and exports each as an environment variable set to 1 or 0. resolve holds the
 * precedence rule that both sides use.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

final class Ps4CompatibilitySettings {
    private static final String PREFERENCES = "lumen.runtime";
    private static final String AUDIO_KEY = "ps4ExtendedAudio";
    private static final String IMAGE_KEY = "ps4AccurateImageReads";
    private static final String AUDIO_EXTRA = "lumen.ngs2AudioRender";
    private static final String IMAGE_EXTRA = "lumen.imageCpuReadback";

    private Ps4CompatibilitySettings() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Extended audio defaults to on and accurate image reads to off when nothing has been stored.
     */
    static boolean extendedAudio(Context context) { return preferences(context).getBoolean(AUDIO_KEY, true); }
    static boolean accurateImageReads(Context context) { return preferences(context).getBoolean(IMAGE_KEY, false); }

    static void select(Context context, boolean audio, boolean images) {
        // apply writes to disk asynchronously, but later reads in this process see the new values
        // at once.
        preferences(context).edit().putBoolean(AUDIO_KEY, audio).putBoolean(IMAGE_KEY, images).apply();
    }

    /**
     * An override wins only for PS4 when one is present, and it must then be a Boolean. For
     * example, (true, true, true, FALSE) gives false, (true, false, true, "x") gives true without
     * checking the value, and (false, true, true, "1") throws.
     */
    static boolean resolve(boolean preference,
                           boolean ps4, boolean overridePresent, Object requestedValue) {
        if (!ps4 || !overridePresent) return preference;
        if (!(requestedValue instanceof Boolean value)) {
            throw new IllegalArgumentException("PS4 compatibility override must be Boolean");
        }
        return value;
    }

    static String environmentValue(boolean enabled) { return enabled ? "1" : "0"; }

    /**
     * getExtras is called only when the extra exists, so a null intent or a missing extra just
     * yields the preference.
     */
    static boolean resolveExtra(Intent intent, String name, boolean preference, boolean ps4) {
        boolean hasOverride = intent != null && intent.hasExtra(name);
        return resolve(preference, ps4, hasOverride, hasOverride ? intent.getExtras().get(name) : null);
    }

    static void forward(Context context, Intent intent, Intent runtimeIntent, boolean ps4) {
        if (!ps4) return;
        // Passing false for ps4 makes resolveExtra return the stored preference, so the extras
        // written are the saved settings whatever the incoming intent carries.
        boolean audio = resolveExtra(intent, AUDIO_EXTRA, extendedAudio(context), false);
        boolean images = resolveExtra(intent, IMAGE_EXTRA, accurateImageReads(context), false);
        runtimeIntent.putExtra(AUDIO_EXTRA, audio).putExtra(IMAGE_EXTRA, images);
    }

    /**
     * Sets both runtime environment variables from the launch intent's extras.
     */
    static void configureRuntime(Intent intent, String tag) {
        configureFeature(intent, AUDIO_EXTRA, "LUMEN_EXPERIMENTAL_NGS2_AUDIO_RENDER",
                "LUMEN_ANDROID_NGS2_AUDIO_SELECTOR_V1", tag);
        configureFeature(intent, IMAGE_EXTRA, "LUMEN_IMAGE_CPU_READBACK",
                "LUMEN_ANDROID_IMAGE_READBACK_SELECTOR_V1", tag);
    }

    private static void configureFeature(Intent intent, String extra, String variable,
                                         String evidenceName, String tag) {
        // With preference false and ps4 true, a missing extra gives "0", a Boolean extra gives "1"
        // or "0", and any other extra type throws IllegalArgumentException before the environment
        // is changed.
        String value = environmentValue(resolveExtra(intent, extra, false, true));
        try {
            // Overwrites any existing value; a failing setenv becomes an IllegalStateException
            // naming the extra.
            Os.setenv(variable, value, true);
            // Logs whether the extra was present and the chosen value under a fixed marker name.
            Log.i(tag, evidenceName + " requested=" + (intent != null && intent.hasExtra(extra) ? 1 : 0)
                    + " selector=" + value);
        } catch (ErrnoException error) {
            throw new IllegalStateException("PS4 compatibility setup failed: " + extra, error);
        }
    }
}
