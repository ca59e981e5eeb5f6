/*
 * Stores render height, game audio, FPS display and controller opacity in a private preferences
 * file, and copies them into launch intent extras. On the runtime side the Intent overloads read
 * them back, using the same defaults as the preferences when the intent or an extra is missing.
 * Opacity is clamped to 0–100 both when stored and when read.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;

/** Display preferences and the launch intent extras that carry them. */
public final class RuntimeDisplaySettings {
    private static final String PREFERENCES = "lumen.display";
    private static final String RENDER_HEIGHT_KEY = "renderHeight";
    private static final String GAME_AUDIO_KEY = "gameAudio";
    private static final String SHOW_FPS_KEY = "showFps";
    private static final String CONTROLLER_OPACITY_KEY = "controllerOpacity";
    private static final int DEFAULT_CONTROLLER_OPACITY = 50;
    private static final String RENDER_HEIGHT_EXTRA = "lumen.renderHeight";
    private static final String GAME_AUDIO_EXTRA = "lumen.gameAudio";
    private static final String SHOW_FPS_EXTRA = "lumen.showFps";
    private static final String CONTROLLER_OPACITY_EXTRA = "lumen.controllerOpacity";

    private RuntimeDisplaySettings() {}

    /**
     * Only the height is stored; fromHeight rebuilds the enum value, and the width follows from
     * it.
     */
    public static Resolution resolution(Context context) {
        return Resolution.fromHeight(preferences(context)
                .getInt(RENDER_HEIGHT_KEY, Resolution.FULL_HD.height));
    }

    public static void setResolution(Context context, Resolution resolution) {
        preferences(context).edit()
                .putInt(RENDER_HEIGHT_KEY, resolution.height)
                .apply();
    }

    /**
     * A null intent and a missing extra both give FULL_HD.
     */
    static Resolution resolution(Intent intent) {
        if (intent == null) {
            return Resolution.FULL_HD;
        }
        return Resolution.fromHeight(
                intent.getIntExtra(RENDER_HEIGHT_EXTRA, Resolution.FULL_HD.height));
    }

    public static boolean gameAudio(Context context) {
        return preferences(context).getBoolean(GAME_AUDIO_KEY, true);
    }

    public static void setGameAudio(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(GAME_AUDIO_KEY, enabled).apply();
    }

    static void configureGameAudio(Intent intent) {
        // Audio defaults to enabled, so a null intent or a missing extra sets
        // LUMEN_GAME_AUDIO_MUTED to 0, while false sets it to 1; each call overwrites the
        // variable.
        boolean enabled = intent == null || intent.getBooleanExtra(GAME_AUDIO_EXTRA, true);
        try {
            Os.setenv("LUMEN_GAME_AUDIO_MUTED", enabled ? "0" : "1", true);
        } catch (ErrnoException e) {
            // A setenv failure is rethrown unchecked, so the caller sees it as a runtime failure.
            throw new IllegalStateException("Could not configure game audio", e);
        }
    }

    public static boolean showFps(Context context) {
        return preferences(context).getBoolean(SHOW_FPS_KEY, true);
    }

    public static void setShowFps(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(SHOW_FPS_KEY, enabled).apply();
    }

    public static int controllerOpacity(Context context) {
        return boundedOpacity(preferences(context)
                .getInt(CONTROLLER_OPACITY_KEY, DEFAULT_CONTROLLER_OPACITY));
    }

    public static void setControllerOpacity(Context context, int opacityPercent) {
        preferences(context).edit()
                .putInt(CONTROLLER_OPACITY_KEY, boundedOpacity(opacityPercent))
                .apply();
    }

    /**
     * Each extra comes from the current preferences, with opacity already clamped, so the runtime
     * side never reads the preferences file.
     */
    public static void addToLaunchIntent(Context context, Intent intent) {
        intent.putExtra(RENDER_HEIGHT_EXTRA, resolution(context).height);
        intent.putExtra(GAME_AUDIO_EXTRA, gameAudio(context));
        intent.putExtra(SHOW_FPS_EXTRA, showFps(context));
        intent.putExtra(CONTROLLER_OPACITY_EXTRA, controllerOpacity(context));
    }

    static boolean showFps(Intent intent) {
        return intent == null || intent.getBooleanExtra(SHOW_FPS_EXTRA, true);
    }

    static int controllerOpacity(Intent intent) {
        if (intent == null) {
            return DEFAULT_CONTROLLER_OPACITY;
        }
        return boundedOpacity(intent.getIntExtra(
                CONTROLLER_OPACITY_EXTRA, DEFAULT_CONTROLLER_OPACITY));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Clamps to 0–100; for example, 150 becomes 100 and -5 becomes 0.
     */
    private static int boundedOpacity(int opacityPercent) {
        return Math.max(0, Math.min(100, opacityPercent));
    }

    public enum Resolution {
        FULL_HD(1920, 1080),
        HD(1280, 720);

        public final int width;
        public final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Any height other than 720 maps to FULL_HD, including 1080, 480 or 0, so an unknown
         * stored value falls back to the default.
         */
        static Resolution fromHeight(int height) {
            return height == HD.height ? HD : FULL_HD;
        }

        public String label() {
            // For example, HD gives "720p (1280 × 720)".
            return height + "p (" + width + " × " + height + ")";
        }
    }
}
