/*
 * Runs a native PS4 runtime session inside an SDL activity and validates the launch intent before
 * the native main function starts. During onCreate it writes process environment variables for the
 * CPU translator and runtime options before handing control to SDL. It then lays a
 * RuntimeOverlayView over the SDL layout and attaches the native UI bridge. Native code calls back
 * through the public onNative* methods, which move to the UI thread and update the overlay;
 * overlay and virtual-controller events flow down into native methods that only run while
 * nativeUiAttached is true. launchValidationLock ties the one-shot launch validation on the native
 * thread to cancellation in onDestroy.
 */
package it.telderex.lumenemu.spike;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdlgen4.app.SDLActivity;
import org.libsdlgen4.app.SDLControllerManager;

/**
 * Serves three roles at once: the SDL host activity, the callback target of the overlay, and the
 * sink for the on-screen virtual controller.
 */
public final class RuntimeActivity extends SDLActivity
        implements RuntimeOverlayView.Callbacks,
        VirtualControllerView.InputSink {
    /**
     * Extra keys for the result Intent that onNativeSessionFailure sends back through the
     * launcher's PendingIntent.
     */
    static final String FAILURE_MESSAGE = "lumen.ps4FailureMessage";
    static final String FAILURE_RECEIVER = "lumen.ps4FailureReceiver";
    static final String GRAPHICS_FAILURE = "lumen.ps4GraphicsFailure";
    static final String SYSTEM_GPU = "lumen.ps4SystemGpu";
    private static final String TAG = "LumenAndroidRuntime";
    /**
     * Intent extras read by validateLaunch; the game id and both paths are required, and the
     * profile falls back to eboot-only.
     */
    private static final String GAME_ID_EXTRA = "lumen.gameId";
    private static final String ROM_ROOT_EXTRA = "lumen.romRoot";
    private static final String GAME_DIRECTORY_EXTRA = "lumen.gameDir";
    private static final String PROFILE_EXTRA = "lumen.profile";
    private static final String FEX_JIT_SYMBOLS_EXTRA =
            "lumen.fexJitSymbols";
    private static final String FEX_JIT_SYMBOL_DIRECTORY_ENV =
            "LUMEN_FEX_JIT_SYMBOL_DIRECTORY";
    private static final String PERFORMANCE_PROFILE_EXTRA =
            "lumen.performanceProfile";
    private static final String COMPATIBILITY_EXPERIMENTS_EXTRA =
            "lumen.compatibilityExperiments";
    private static final String RUNTIME_DIAGNOSTICS_EXTRA =
            "lumen.runtimeDiagnostics";
    private static final String PERFORMANCE_PROFILE_ENV =
            "LUMEN_ANDROID_RUNTIME_PERFORMANCE_PROFILE";
    /**
     * Only these two launch profile values are accepted; eboot-only is also used when the profile
     * extra is absent or blank.
     */
    private static final String PROFILE_EBOOT_ONLY = "eboot-only";
    private static final String PROFILE_KNOWN_SYSTEM = "known-system";
    /**
     * matches() must cover the whole id: one to 32 uppercase ASCII letters, digits, underscores or
     * hyphens. For example "CUSA00001" passes, while "cusa00001" fails on the lowercase letters.
     */
    private static final Pattern GAME_ID_PATTERN =
            Pattern.compile("[A-Z0-9_-]{1,32}");
    /**
     * Bridges the keyboard dialog UI to native code; isAvailable reports the attach flag, so the
     * dialog can check it before it forwards update, accept or cancel.
     */
    private final RuntimeImeDialogUi imeUi =
            new RuntimeImeDialogUi(this, new RuntimeImeDialogUi.Callbacks() {
                @Override
                public boolean isAvailable() {
                    return nativeUiAttached;
                }

                @Override
                public boolean update(long dialogId, String text, int cursor) {
                    return nativeImeDialogUpdate(dialogId, text, cursor);
                }

                @Override
                public boolean accept(long dialogId, String text, int status) {
                    return nativeImeDialogAccept(dialogId, text, status);
                }

                @Override
                public void cancel(long dialogId) {
                    nativeImeDialogCancel(dialogId);
                }
            });
    private RuntimeOverlayView runtimeOverlay;
    private Object backCallback;
    /**
     * Volatile because onCreate and onDestroy write it on the UI thread, while other threads read
     * it, for example through the imeUi callback.
     */
    private volatile boolean nativeUiAttached;
    /**
     * True between onResume and onPause; input and the demo are active only when this holds
     * together with window focus.
     */
    private boolean resumed;
    /**
     * Once set it is never cleared, so at most one native exit request is made, and benchmarkPoll
     * stops rescheduling.
     */
    private boolean nativeExitRequestIssued;
    private boolean succiDemo;
    /**
     * Stays empty until validation succeeds and is reset to empty in onDestroy; getArguments only
     * ever hands out clones.
     */
    private String[] validatedLaunchArguments = new String[0];
    /**
     * Written on the native thread in getArguments and read on the UI thread in onCreate, hence
     * volatile.
     */
    private volatile String validatedBenchmarkDriverInfo = "";
    private volatile GameRecord validatedLaunchGame;
    /**
     * A message for the user that only a graphics driver failure sets; onNativeSessionFailure
     * shows it when no game was validated.
     */
    private String validationFailure;
    private boolean validationGraphicsFailure;
    /**
     * Attempted makes validation one-shot, and cancelled is set by onDestroy; both are read and
     * written only under launchValidationLock.
     */
    private boolean launchValidationAttempted;
    private boolean launchValidationCancelled;
    private final Object launchValidationLock = new Object();
    /**
     * The thread currently running validateLaunch, kept so that onDestroy can interrupt it; it is
     * null when no validation is in progress.
     */
    private Thread launchValidationThread;

    /**
     * Gives joystick motion to RuntimeJoystickMotion first; when SDL reported broken libraries the
     * event is left unconsumed with false.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mBrokenLibraries) {
            return false;
        }
        if (RuntimeJoystickMotion.dispatch(
                event,
                event.getSource(),
                event.getActionMasked(),
                SDLControllerManager::handleJoystickMotionEvent)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * A static entry point, so no activity instance is needed; the raw host bytes and certificate
     * byte arrays go unchanged to Gen4HttpsTrust.verify.
     */
    public static boolean verifyHttpsPeer(
            byte[] host,
            byte[][] peerCertificates) {
        return Gen4HttpsTrust.verify(host, peerCertificates);
    }

    /**
     * SDL loads this native library, then calls the symbol that getMainFunction returns and passes
     * it the array from getArguments.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] {"lumen_android_gen4"};
    }

    @Override
    protected String getMainFunction() {
        return "LumenAndroidGen4MainV1";
    }

    /**
     * Only the first caller actually validates. It claims the slot under the lock and records its
     * thread, then runs validateLaunch outside the lock so that onDestroy can take the lock
     * meanwhile and interrupt it. Any later call, or a call after cancellation, just returns a
     * clone of the cached arguments, which is empty when validation failed.
     */
    @Override
    protected String[] getArguments() {
        String[] cached;
        GameRecord validatedGame = null;
        String driverInfo = "";
        synchronized (launchValidationLock) {
            if (!launchValidationAttempted && !launchValidationCancelled) {
                launchValidationAttempted = true;
                launchValidationThread = Thread.currentThread();
            } else {
                return validatedLaunchArguments.clone();
            }
        }
        LaunchValidation validated = null;
        try {
            // A RuntimeException is logged rather than thrown, so a failed validation leaves the
            // cached arguments empty instead of crashing the native thread.
            validated = validateLaunch();
        } catch (RuntimeException exception) {
            Log.e(TAG, "PS4 launch validation failed", exception);
        } finally {
            synchronized (launchValidationLock) {
                launchValidationThread = null;
                // The result is published only if cancellation and interruption did not happen
                // while validating; otherwise the arguments stay empty even though validation
                // succeeded.
                if (validated != null
                        && !launchValidationCancelled
                        && !Thread.currentThread().isInterrupted()) {
                    validatedLaunchArguments = validated.arguments;
                    validatedBenchmarkDriverInfo =
                            validated.benchmarkDriverInfo;
                    validatedLaunchGame = validated.game;
                    validatedGame = validated.game;
                    driverInfo = validated.benchmarkDriverInfo;
                }
                // A clone, so the caller cannot change the cached array that later calls return.
                cached = validatedLaunchArguments.clone();
            }
        }
        // Metadata is posted after leaving the lock, since publishValidatedMetadata only queues
        // work on the UI thread.
        if (validatedGame != null) {
            publishValidatedMetadata(validatedGame, driverInfo);
        }
        return cached;
    }

    // SDL calls getArguments on its separate native game thread.
    private LaunchValidation validateLaunch() {
        // normalizedExtra trims the value and returns null for a missing or blank id, so the
        // pattern check below also rejects both cases.
        String gameId = normalizedExtra(GAME_ID_EXTRA, null);
        if (gameId == null || !GAME_ID_PATTERN.matcher(gameId).matches()) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game-id");
            return null;
        }
        // Path extras are not trimmed; only null or empty strings count as missing.
        String romRoot = pathExtra(ROM_ROOT_EXTRA);
        String gameDirectory = pathExtra(GAME_DIRECTORY_EXTRA);
        if (romRoot == null || gameDirectory == null) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=missing-explicit-path");
            return null;
        }
        String launchProfile = normalizedExtra(
                PROFILE_EXTRA,
                PROFILE_EBOOT_ONLY);
        if (!PROFILE_EBOOT_ONLY.equals(launchProfile)
                && !PROFILE_KNOWN_SYSTEM.equals(launchProfile)) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-profile");
            return null;
        }
        boolean compatibilityExperiments = getIntent()
                .getBooleanExtra(COMPATIBILITY_EXPERIMENTS_EXTRA, false);
        GameRecord game;
        try {
            // The demo flag, read in onCreate, picks which validator checks the same root,
            // directory and id.
            game = succiDemo
                    ? SucciBenchmark.validate(
                            this,
                            new File(romRoot),
                            new File(gameDirectory),
                            gameId)
                    : new GameLibrary(this).validateRuntimeGame(
                            new File(romRoot),
                            new File(gameDirectory),
                            gameId);
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=rom-root",
                    exception);
            return null;
        }
        if (game == null) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game-directory");
            return null;
        }
        if (!RuntimeSupport.isPs4GameLaunchSupported(game)) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=ps5-requires-separate-runtime");
            return null;
        }
        // The arguments use the directory from the validated record, not the raw path from the
        // intent.
        File validatedDirectory = game.getGameDirectory();
        try {
            GameLibrary.initializeDocumentAccess(this, new File(romRoot));
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=document-access",
                    exception);
            return null;
        }
        // A relative path is always rejected. Canonical forms resolve ".." and symbolic links, so
        // "/a/b/../c" and "/a/c" count as the same directory.
        File requestedDirectory = new File(gameDirectory);
        try {
            if (!requestedDirectory.isAbsolute()
                    || !requestedDirectory.getCanonicalFile().equals(
                            validatedDirectory.getCanonicalFile())) {
                Log.e(TAG,
                        "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=game-directory-mismatch");
                return null;
            }
        } catch (IOException exception) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=game-directory-canonical",
                    exception);
            return null;
        }
        // The intent must repeat the library's profile decision unless
        // compatibility experiments are on.
        if ((compatibilityExperiments
                ? !PROFILE_KNOWN_SYSTEM.equals(launchProfile)
                        || game.getLaunchProfile()
                                != GameRecord.LaunchProfile.KNOWN_SYSTEM
                : !game.getLaunchProfile()
                        .getIntentValue()
                        .equals(launchProfile))) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=profile-mismatch");
            return null;
        }
        // Each game gets its own folder under files/RuntimeData named by its id, and the demo uses
        // one fixed folder name; the folder is created when it does not exist.
        File dataDirectory = new File(
                new File(getFilesDir(), "RuntimeData"),
                succiDemo ? SucciBenchmark.DATA_DIRECTORY : gameId);
        if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs()) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=data-directory");
            return null;
        }
        try {
            CpuTranslatorSettings.configureValidatedTranslationCache(
                    this,
                    validatedDirectory,
                    TAG);
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=fex-cache-content",
                    exception);
            return null;
        }
        String[] driverArguments;
        String benchmarkDriverInfo;
        try {
            // At least three entries are needed, since indexes 0 to 2 are read below; index 0 is
            // compared with canonical driver directories in describeBenchmarkDriver.
            driverArguments = VulkanDriverConfig.ps4Arguments(this);
            benchmarkDriverInfo =
                    succiDemo ? describeBenchmarkDriver(driverArguments) : "";
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG,
                    "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=vulkan-driver"
                            + " fallback=denied",
                    exception);
            // Only this failure records a message and the graphics flag, so onNativeSessionFailure
            // can tell the user about the driver instead of showing a generic message.
            validationGraphicsFailure = true;
            String detail = exception.getMessage();
            validationFailure = "The selected PS4 graphics driver could not be"
                    + " prepared. "
                    + (detail == null
                            ? "Check the Graphics driver setting."
                            : detail);
            return null;
        }
        RuntimeDisplaySettings.Resolution resolution =
                RuntimeDisplaySettings.resolution(getIntent());
        // Positional order the native main function receives: game directory, data directory,
        // width, height, a constant "0", the experiments flag, the profile, then the three driver
        // arguments, ten entries in all.
        String[] arguments = new String[] {
                validatedDirectory.getAbsolutePath(),
                dataDirectory.getAbsolutePath(),
                Integer.toString(resolution.width),
                Integer.toString(resolution.height),
                "0",
                compatibilityExperiments ? "1" : "0",
                launchProfile,
                driverArguments[0],
                driverArguments[1],
                driverArguments[2]
        };
        if (succiDemo) {
            // The demo appends an eleventh marker argument after the ten fixed ones.
            arguments = Arrays.copyOf(arguments, arguments.length + 1);
            arguments[arguments.length - 1] = SucciBenchmark.ARGUMENT;
        }
        return new LaunchValidation(
                game,
                arguments,
                benchmarkDriverInfo);
    }

    /**
     * Carries the game, the arguments and the driver label out of validateLaunch, so getArguments
     * can publish all three together under the lock.
     */
    private static final class LaunchValidation {
        final GameRecord game;
        final String[] arguments;
        final String benchmarkDriverInfo;

        LaunchValidation(
                GameRecord game,
                String[] arguments,
                String benchmarkDriverInfo) {
            this.game = game;
            this.arguments = arguments;
            this.benchmarkDriverInfo = benchmarkDriverInfo;
        }
    }

    // Called by the native runner; reports the failure through the launcher's
    // PendingIntent, then finishes.
    public void onNativeSessionFailure(
            byte[] utf8Message,
            boolean graphics,
            String systemGpu) {
        // A late report is ignored once onDestroy has cancelled validation or the activity is
        // already finishing.
        synchronized (launchValidationLock) {
            if (launchValidationCancelled || isFinishing()) {
                return;
            }
        }
        String message = new String(utf8Message, StandardCharsets.UTF_8);
        // When no game was validated, the native text is replaced by the Java-side reason, and the
        // graphics flag comes from validation rather than from the caller.
        if (validatedLaunchGame == null) {
            message = validationFailure == null
                    ? "Lumen could not open this PS4 game. Check that its game"
                            + " folder and files are available."
                    : validationFailure;
            graphics = validationGraphicsFailure;
        }
        Parcelable receiver = getIntent().getParcelableExtra(
                RuntimeActivity.FAILURE_RECEIVER);
        // Only a PendingIntent receiver gets the report; with no receiver or another type, the
        // activity still finishes.
        if (receiver instanceof PendingIntent) {
            Intent result = new Intent()
                    .putExtra(RuntimeActivity.FAILURE_MESSAGE, message)
                    .putExtra(RuntimeActivity.GRAPHICS_FAILURE, graphics)
                    .putExtra(RuntimeActivity.SYSTEM_GPU, systemGpu);
            try {
                ((PendingIntent) receiver).send(
                        this, RESULT_FIRST_USER, result);
            } catch (PendingIntent.CanceledException exception) {
                Log.w(TAG, "The PS4 session's dashboard was closed", exception);
            }
        }
        finish();
    }

    /**
     * Builds the label shown for the demo. When the driver directory and library name match the
     * PanVK entry, verifiedArguments is checked against the fixed hex digest; success returns a
     * fixed label, and an IOException falls through. The Turnip entry is checked the same way but
     * only sets the flag that BenchmarkDriverInfo.describe receives.
     */
    private String describeBenchmarkDriver(String[] driverArguments)
            throws IOException {
        if (new File(getFilesDir(), VulkanDriverSettings.PANVK_DIRECTORY)
                .getCanonicalFile().getPath().equals(driverArguments[0])
                && VulkanDriverSettings.PANVK_LIBRARY.equals(driverArguments[1])) {
            try {
                VulkanDriverConfig.verifiedArguments(
                        this,
                        "benchmark driver label",
                        VulkanDriverSettings.PANVK_DIRECTORY,
                        VulkanDriverSettings.PANVK_LIBRARY,
                        VulkanDriverSettings.PANVK_SHA256);
                return "Driver: PanVK (experimental)";
            } catch (IOException exception) {
                Log.w(TAG, "Benchmark driver pin differs; showing custom library name");
            }
        }
        // getCanonicalFile can throw IOException, which propagates to validateLaunch and is
        // reported there as a driver failure.
        boolean pinnedTurnip = new File(getFilesDir(), VulkanDriverSettings.MOJO_DIRECTORY)
                .getCanonicalFile().getPath().equals(driverArguments[0])
                && VulkanDriverSettings.MOJO_LIBRARY.equals(driverArguments[1]);
        if (pinnedTurnip) {
            try {
                VulkanDriverConfig.verifiedArguments(
                        this,
                        "benchmark driver label",
                        VulkanDriverSettings.MOJO_DIRECTORY,
                        VulkanDriverSettings.MOJO_LIBRARY,
                        VulkanDriverSettings.MOJO_SHA256);
            } catch (IOException exception) {
                Log.w(TAG, "Benchmark driver pin differs; showing custom library name");
                pinnedTurnip = false;
            }
        }
        return BenchmarkDriverInfo.describe(
                driverArguments[0], driverArguments[1], VulkanDriverDevice.isSnapdragon(),
                pinnedTurnip);
    }

    /**
     * Called from the native thread. If the overlay does not exist yet, nothing happens here, and
     * onCreate applies the same metadata from validatedLaunchGame later; whichever of the two runs
     * second shows it.
     */
    private void publishValidatedMetadata(
            GameRecord game,
            String benchmarkDriverInfo) {
        runOnUiThread(() -> {
            if (runtimeOverlay != null
                    && !isFinishing()
                    && !isDestroyed()) {
                runtimeOverlay.setGameMetadata(
                        game.getTitle(),
                        game.getTitleId(),
                        game.getContentId(),
                        game.getVersion());
                runtimeOverlay.setBenchmarkDriverInfo(benchmarkDriverInfo);
            }
        });
    }

    /**
     * Os.environ returns "NAME=value" entries, so only the part before the first '=' is unset. For
     * example "FEX_MULTIBLOCK=0" unsets FEX_MULTIBLOCK before the fixed values below are written
     * with overwrite on. An ErrnoException becomes an IllegalStateException that leaves onCreate.
     */
    private void configureFexDefaultProfile() {
        // Clear every inherited FEX_ variable, then apply the default profile.
        try {
            for (String name : Os.environ()) {
                if (!name.startsWith("FEX_")) {
                    continue;
                }
                int separator = name.indexOf('=');
                if (separator > 0) {
                    Os.unsetenv(name.substring(0, separator));
                }
            }
            Os.setenv("FEX_TSOENABLED", "1", true);
            Os.setenv("FEX_HALFBARRIERTSOENABLED", "1", true);
            Os.setenv("FEX_VECTORTSOENABLED", "0", true);
            Os.setenv("FEX_STRICTINPROCESSSPLITLOCKS", "0", true);
            Os.setenv("FEX_SMCCHECKS", "mtrack", true);
            Os.setenv("FEX_MULTIBLOCK", "1", true);
            Os.setenv("FEX_MAXINST", "5000", true);
            Os.setenv("FEX_DYNAMICL1CACHE", "1", true);
        } catch (ErrnoException exception) {
            throw new IllegalStateException(
                    "FEX default profile setup failed",
                    exception);
        }
    }

    /**
     * Overload whose selector defaults to off.
     */
    private boolean configureRuntimeBooleanSelector(
            String extra,
            String environment,
            String markerName) {
        return configureRuntimeBooleanSelector(
                extra, environment, markerName, false);
    }

    private void configureFexJitSymbols() {
        // Intentionally inert.
    }

    private boolean configureRuntimeBooleanSelector(
            String extra,
            String environment,
            String markerName,
            boolean defaultEnabled) {
        // Selectors are inert; only the default value is reported.
        return defaultEnabled;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Always force sensor landscape, whatever orientation is requested.
        super.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Every environment variable and runtime setting is set before super.onCreate hands control to
     * SDL, so the native side sees them all when it starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Must run before validation, which reads the demo flag on the native thread.
        succiDemo = SucciBenchmark.requested(getIntent());
        CpuTranslatorSettings.configureRuntime(this, getIntent(), true, TAG);
        configureRuntimeBooleanSelector(
                PERFORMANCE_PROFILE_EXTRA,
                PERFORMANCE_PROFILE_ENV,
                "LUMEN_ANDROID_RUNTIME_PERFORMANCE_SELECTOR_V1");
        configureFexDefaultProfile();
        configureFexJitSymbols();
        Ps4CompatibilitySettings.configureRuntime(getIntent(), TAG);
        configureRuntimeBooleanSelector(
                "lumen.ngs2AudioTrace",
                "LUMEN_NGS2_AUDIO_TRACE",
                "LUMEN_ANDROID_NGS2_AUDIO_TRACE_SELECTOR_V1");
        configureRuntimeBooleanSelector(
                "lumen.pngEncodeTrace",
                "LUMEN_PNG_ENC_TRACE",
                "LUMEN_ANDROID_PNG_ENCODE_TRACE_SELECTOR_V1");
        configureRuntimeBooleanSelector(
                "lumen.pngCpuReadback",
                "LUMEN_PNG_CPU_READBACK",
                "LUMEN_ANDROID_PNG_READBACK_SELECTOR_V1");
        configureRuntimeBooleanSelector(
                "lumen.detileSourceBarrier",
                "LUMEN_DETILE_SOURCE_BARRIER",
                "LUMEN_ANDROID_DETILE_SOURCE_BARRIER_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.pthreadExitPublication",
                "LUMEN_PTHREAD_EXIT_PUBLICATION",
                "LUMEN_ANDROID_PTHREAD_EXIT_PUBLICATION_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.threadLifecycleTrace",
                "LUMEN_THREAD_LIFECYCLE_TRACE",
                "LUMEN_ANDROID_THREAD_LIFECYCLE_TRACE_SELECTOR_V1");
        configureRuntimeBooleanSelector(
                "lumen.renderEndAttachmentBarrier",
                "LUMEN_RENDER_END_ATTACHMENT_BARRIER",
                "LUMEN_ANDROID_RENDER_END_ATTACHMENT_BARRIER_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.avplayerDecoderCompletion",
                "LUMEN_AVPLAYER_DECODER_COMPLETION",
                "LUMEN_ANDROID_AVPLAYER_DECODER_COMPLETION_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.resourcePublicationTrace",
                "LUMEN_RESOURCE_PUBLICATION_TRACE",
                "LUMEN_ANDROID_RESOURCE_PUBLICATION_TRACE_SELECTOR_V1");
        configureRuntimeBooleanSelector(
                "lumen.bufferPendingWriteResolve",
                "LUMEN_BUFFER_PENDING_WRITE_RESOLVE",
                "LUMEN_ANDROID_BUFFER_PENDING_WRITE_RESOLVE_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.bufferConsumerBarrier",
                "LUMEN_BUFFER_CONSUMER_BARRIER",
                "LUMEN_ANDROID_BUFFER_CONSUMER_BARRIER_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.bufferShaderAccessBarrier",
                "LUMEN_BUFFER_SHADER_ACCESS_BARRIER",
                "LUMEN_ANDROID_BUFFER_SHADER_ACCESS_BARRIER_SELECTOR_V1");
        configureRuntimeBooleanSelector(
                "lumen.bufferCopyResolve",
                "LUMEN_BUFFER_COPY_RESOLVE",
                "LUMEN_ANDROID_BUFFER_COPY_RESOLVE_SELECTOR_V1",
                true);
        configureRuntimeBooleanSelector(
                "lumen.frameLedger",
                "LUMEN_GEN4_FRAME_LEDGER",
                "LUMEN_ANDROID_FRAME_LEDGER_SELECTOR_V1");
        RuntimeDisplaySettings.configureGameAudio(getIntent());
        super.onCreate(savedInstanceState);
        scheduleFullscreen();
        // Without an SDL layout and surface, or when libraries are broken, no overlay is built and
        // the native UI is never attached, so every path that checks the overlay or
        // nativeUiAttached does nothing.
        if (mLayout == null || mSurface == null || mBrokenLibraries) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=sdl-layout-unavailable");
            return;
        }
        runtimeOverlay = new RuntimeOverlayView(
                this,
                "PlayStation 4",
                this,
                this,
                succiDemo);
        mLayout.addView(runtimeOverlay,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        runtimeOverlay.bringToFront();
        RuntimeSurfaceLayout.attach(mLayout, mSurface, runtimeOverlay);
        // Validation may already have finished on the native thread before the overlay existed,
        // and its UI post found no overlay then.
        GameRecord validatedGame = validatedLaunchGame;
        if (validatedGame != null) {
            runtimeOverlay.setGameMetadata(
                    validatedGame.getTitle(),
                    validatedGame.getTitleId(),
                    validatedGame.getContentId(),
                    validatedGame.getVersion());
            runtimeOverlay.setBenchmarkDriverInfo(validatedBenchmarkDriverInfo);
        }
        try {
            // The flag is set only after a successful attach; an UnsatisfiedLinkError leaves it
            // false.
            nativeAttachRuntimeUi();
            nativeUiAttached = true;
            // onCreate normally runs before onResume, when resumed is still false, so the demo
            // usually starts inactive here.
            setSucciDemoActive(resumed && hasWindowFocus());
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=attach", exception);
        }
        // The returned object is kept, because unregistering in onDestroy needs the same instance.
        backCallback = Api33Back.register(this, this::handleRuntimeBack);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        imeUi.onResume();
        updateInputState();
        scheduleFullscreen();
        if (succiDemo) {
            setSucciDemoActive(hasWindowFocus());
            // Starts the 250 ms status poll; onPause and onDestroy remove it again.
            getWindow().getDecorView().post(benchmarkPoll);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setSucciDemoActive(resumed && hasFocus);
        updateInputState();
        if (hasFocus) {
            scheduleFullscreen();
        }
    }

    @Override
    protected void onPause() {
        // The demo is switched off and the poll removed before resumed turns false, so a pending
        // poll cannot run in between.
        setSucciDemoActive(false);
        getWindow().getDecorView().removeCallbacks(benchmarkPoll);
        resumed = false;
        updateInputState();
        imeUi.onPause();
        super.onPause();
    }

    /**
     * The overlay takes input only when the activity is resumed and focused and the native UI is
     * attached.
     */
    private void updateInputState() {
        if (runtimeOverlay != null) {
            runtimeOverlay.setActive(
                    resumed && hasWindowFocus() && nativeUiAttached);
        }
    }

    /**
     * Order matters here. The benchmark is cancelled while nativeUiAttached is still true.
     * Validation is marked cancelled under the lock and its thread interrupted outside the lock.
     * The single exit request goes out before the overlay and native UI are detached, and the flag
     * is cleared in finally so later gated calls do nothing.
     */
    @Override
    protected void onDestroy() {
        setSucciDemoActive(false);
        cancelSucciBenchmark();
        getWindow().getDecorView().removeCallbacks(benchmarkPoll);
        imeUi.onDestroy();
        getWindow().getDecorView().removeCallbacks(enterFullscreen);
        Thread validationThread;
        synchronized (launchValidationLock) {
            launchValidationCancelled = true;
            // Clearing here makes any getArguments call after destroy return an empty array.
            validatedLaunchArguments = new String[0];
            validatedBenchmarkDriverInfo = "";
            validationThread = launchValidationThread;
        }
        if (validationThread != null) {
            validationThread.interrupt();
        }
        if (backCallback != null) {
            Api33Back.unregister(this, backCallback);
            backCallback = null;
        }
        if (nativeUiAttached) {
            issueNativeExitRequest();
        }
        if (runtimeOverlay != null) {
            runtimeOverlay.detach();
            runtimeOverlay = null;
        }
        if (nativeUiAttached) {
            try {
                nativeDetachRuntimeUi();
            } catch (UnsatisfiedLinkError exception) {
                Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=detach", exception);
            } finally {
                nativeUiAttached = false;
            }
        }
        super.onDestroy();
    }

    /**
     * Removing the callback before posting keeps at most one fullscreen request in the queue.
     */
    private void scheduleFullscreen() {
        View decorView = getWindow().getDecorView();
        decorView.removeCallbacks(enterFullscreen);
        decorView.post(enterFullscreen);
    }

    private void enterFullscreen() {
        RuntimeSurfaceLayout.enterFullscreen(this, mLayout);
    }

    @Override
    public void onBackPressed() {
        handleRuntimeBack();
    }

    private void handleRuntimeBack() {
        // Back while the on-screen keyboard dialog is active cancels it;
        // otherwise it opens the game menu.
        if (imeUi.cancelActive()) {
            return;
        }
        if (runtimeOverlay != null) {
            runtimeOverlay.showGameMenu();
        }
    }

    // Called from native code; forwarded to the IME dialog UI.
    public void onNativeImeDialog(long dialogId,
            String title,
            String message,
            String initialText,
            int type,
            int maxLength,
            int x,
            int y,
            int alignment) {
        imeUi.onNativeImeDialog(
                dialogId, title, message, initialText, type, maxLength, x, y, alignment);
    }

    /**
     * Native threads call these methods; each moves to the UI thread and checks the overlay again,
     * since onDestroy may already have set it to null.
     */
    public void onNativeControllerState(boolean connected, boolean official) {
        runOnUiThread(() -> {
            if (runtimeOverlay != null && !isFinishing() && !isDestroyed()) {
                runtimeOverlay.setPhysicalControllerConnected(connected, official);
            }
        });
    }

    public void onNativePresentedFrame(long frameIndex) {
        runOnUiThread(() -> {
            if (runtimeOverlay != null
                    && !isFinishing()
                    && !isDestroyed()) {
                runtimeOverlay.recordPresentedFrame(frameIndex);
            }
        });
    }

    public void onNativeRuntimeProgress(int stage, String cacheSummary) {
        runOnUiThread(() -> {
            if (runtimeOverlay != null
                    && !isFinishing()
                    && !isDestroyed()) {
                runtimeOverlay.updateRuntimeProgress(stage, cacheSummary);
            }
        });
    }

    public void onNativeRuntimeInputReady(boolean ready) {
        runOnUiThread(() -> {
            if (runtimeOverlay != null && !isFinishing() && !isDestroyed()) {
                runtimeOverlay.setRuntimeInputReady(ready);
            }
        });
    }

    /**
     * Returns false when an exit request was already made or the native UI is not attached.
     */
    @Override
    public boolean requestRuntimeExit() {
        cancelSucciBenchmark();
        return issueNativeExitRequest();
    }

    @Override
    public void onGameMenuOpened() {
        cancelSucciBenchmark();
    }

    /**
     * Runs again every 250 ms while all conditions hold and stops on its own when any fails. After
     * an error it cancels the benchmark, restores the controller and result view, and does not
     * reschedule.
     */
    private final Runnable benchmarkPoll = new Runnable() {
        @Override
        public void run() {
            if (runtimeOverlay == null || !resumed
                    || !nativeUiAttached
                    || nativeExitRequestIssued
                    || isFinishing() || isDestroyed()) {
                return;
            }
            try {
                updateSucciDemoControls();
            } catch (JSONException | IllegalArgumentException
                    | UnsatisfiedLinkError exception) {
                Log.e(TAG, "LUMEN_SUCCI_DEMO_STATE_V2 FAIL", exception);
                cancelSucciBenchmark();
                runtimeOverlay.setControllerSuppressed(false);
                runtimeOverlay.setBenchmarkResultVisible(false);
                return;
            }
            getWindow().getDecorView().postDelayed(this, 250L);
        }
    };

    /**
     * A status reply without a "status" field counts as "menu". The controller is hidden only
     * during "warmup" or "measuring", and bad JSON throws JSONException to the caller.
     */
    private void updateSucciDemoControls() throws JSONException {
        String status = new JSONObject(nativeGetSucciBenchmarkStatus())
                .optString("status", "menu");
        runtimeOverlay.setControllerSuppressed("warmup".equals(status)
                || "measuring".equals(status));
        runtimeOverlay.setBenchmarkResultVisible(
                BenchmarkDriverInfo.isCompletedResult(status));
    }

    /**
     * Does nothing outside the demo or before the native UI is attached; failures are only logged.
     */
    private void cancelSucciBenchmark() {
        if (!succiDemo || !nativeUiAttached) {
            return;
        }
        try {
            nativeCancelSucciBenchmark();
            if (runtimeOverlay != null) {
                updateSucciDemoControls();
            }
        } catch (JSONException | IllegalArgumentException
                | UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_SUCCI_BENCHMARK_CANCEL_V1 FAIL", exception);
        }
    }

    private void setSucciDemoActive(boolean active) {
        if (!succiDemo || !nativeUiAttached) {
            return;
        }
        try {
            nativeSetSucciDemoActive(active);
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_SUCCI_DEMO_ACTIVE_V2 FAIL", exception);
        }
    }

    /**
     * The flag is set before the native call, so a request that fails is never tried again.
     */
    private boolean issueNativeExitRequest() {
        // Issues at most one native exit request.
        if (!nativeUiAttached || nativeExitRequestIssued) {
            return false;
        }
        nativeExitRequestIssued = true;
        try {
            return nativeRequestExit();
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=request-exit", exception);
            return false;
        }
    }

    /**
     * Returns -1 when the native UI is not attached or the native method cannot be linked;
     * otherwise it returns the guest flip count.
     */
    @Override
    public long getPresentedFrameCount() {
        if (!nativeUiAttached) {
            return -1L;
        }
        try {
            return nativeGetGuestFlipCount();
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=frame-count", exception);
            return -1L;
        }
    }

    /**
     * Adds runtime counters to the activity dump; the presented-frame line always appears and
     * prints -1 when the native UI is not attached.
     */
    @Override
    public void dump(String prefix,
            FileDescriptor fd,
            PrintWriter writer,
            String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("LUMEN_RUNTIME_PRESENTED_FRAMES=");
        try {
            writer.println(nativeUiAttached ? nativeGetPresentedFrameCount() : -1L);
        } catch (UnsatisfiedLinkError exception) {
            writer.println(-1L);
        }
        if (nativeUiAttached) {
            try {
                writer.print(prefix);
                writer.print("LUMEN_RUNTIME_GUEST_FLIPS=");
                writer.println(nativeGetGuestFlipCount());
            } catch (UnsatisfiedLinkError exception) {
                Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=guest-flip-count", exception);
            }
        }
    }

    /**
     * Trims the value; a missing intent, an absent extra, or an all-whitespace value gives the
     * fallback. For example "  known-system " becomes "known-system".
     */
    private String normalizedExtra(String name, String fallback) {
        String value = getIntent() == null ? null : getIntent().getStringExtra(name);
        if (value == null) {
            return fallback;
        }
        value = value.trim();
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Unlike normalizedExtra there is no trimming, so surrounding whitespace stays in the path.
     */
    private String pathExtra(String name) {
        String value = getIntent() == null ? null : getIntent().getStringExtra(name);
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public void onVirtualButton(int id, boolean pressed) {
        if (!nativeUiAttached) {
            return;
        }
        try {
            nativeVirtualButton(id, pressed);
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=virtual-button", exception);
        }
    }

    @Override
    public void onVirtualAxis(int id, int value) {
        if (!nativeUiAttached) {
            return;
        }
        try {
            // Clamped to 0..255 before it reaches native code; for example 300 becomes 255 and -5
            // becomes 0.
            nativeVirtualAxis(id, Math.max(0, Math.min(255, value)));
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=virtual-axis", exception);
        }
    }

    @Override
    public void onVirtualControllerReset() {
        if (!nativeUiAttached) {
            return;
        }
        try {
            nativeResetVirtualController();
        } catch (UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_UI_V1 FAIL java=virtual-reset", exception);
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks finds the exact object that
     * scheduleFullscreen posted.
     */
    private final Runnable enterFullscreen = this::enterFullscreen;

    /**
     * Keeps the OnBackInvokedCallback typed as Object to its holder; unregister casts it back and
     * must receive the instance that register returned.
     */
    private static final class Api33Back {
        static Object register(RuntimeActivity activity, Runnable callback) {
            OnBackInvokedCallback nativeCallback = callback::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    nativeCallback);
            return nativeCallback;
        }

        static void unregister(RuntimeActivity activity, Object callback) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback(
                            (OnBackInvokedCallback) callback);
        }
    }

    /**
     * Implemented in the lumen_android_gen4 library loaded through getLibraries; every Java caller
     * catches UnsatisfiedLinkError.
     */
    private native void nativeAttachRuntimeUi();

    private native void nativeDetachRuntimeUi();

    private native boolean nativeImeDialogUpdate(
            long generation,
            String text,
            int cursor);

    private native boolean nativeImeDialogAccept(
            long generation,
            String text,
            int status);

    private native void nativeImeDialogCancel(long generation);

    private native void nativeVirtualButton(int id, boolean pressed);

    private native void nativeVirtualAxis(int id, int value);

    private native void nativeResetVirtualController();

    private native boolean nativeRequestExit();

    private native long nativeGetPresentedFrameCount();

    private native long nativeGetGuestFlipCount();

    private native String nativeGetSucciBenchmarkStatus();

    private native void nativeCancelSucciBenchmark();

    private native void nativeSetSucciDemoActive(boolean active);
}
