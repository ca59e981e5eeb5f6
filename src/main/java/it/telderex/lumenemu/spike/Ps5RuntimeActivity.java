/*
 * Hosts the native game runtime inside an SDL activity. It checks the launch intent and builds the
 * argument array for the native main function, lays a touch-controller and menu overlay over the
 * SDL surface, and passes input and text-entry dialogs between Java and native code. The flag
 * nativeImeUiAttached is set once in onCreate from nativeAttachImeUi and gates the activity's
 * calls into the native bridge, so until attach succeeds, virtual input is dropped and frame
 * counts read -1. Lifecycle callbacks keep the overlay active only while the activity is resumed,
 * focused and attached. Finishing or destroying the activity kills the whole process.
 */
package it.telderex.lumenemu.spike;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;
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

import org.libsdl3.app.SDLActivity;
import org.libsdl3.app.SDLControllerManager;

public final class Ps5RuntimeActivity extends SDLActivity
        implements VirtualControllerView.InputSink, RuntimeOverlayView.Callbacks {
    private static final String TAG = "LumenAndroidPs5";
    /**
     * Held as one instance so scheduleFullscreen and onDestroy can remove the exact Runnable that
     * was posted; a new method reference each time would not match.
     */
    private final Runnable enterFullscreen = this::enterFullscreen;
    private RuntimeOverlayView runtimeOverlay;
    /**
     * Holds what Api33Back.register returned so onDestroy can pass it back to unregister; it is
     * null after unregistering.
     */
    private Object backCallback;
    private boolean resumed;
    /**
     * Volatile so a thread other than the one that writes it in onCreate and onDestroy sees the
     * current value; while it is false the activity skips its native bridge calls.
     */
    private volatile boolean nativeImeUiAttached;
    private String cpuTranslator;
    /**
     * Dialog edits reach native code only through these callbacks; isAvailable reports whether the
     * bridge is attached.
     */
    private final RuntimeImeDialogUi imeUi = new RuntimeImeDialogUi(this, new RuntimeImeDialogUi.Callbacks() {
        @Override public boolean isAvailable() {
            return nativeImeUiAttached;
        }

        @Override public boolean update(long dialogId, String text, int cursor) {
            return nativeImeDialogUpdate(dialogId, text, cursor);
        }

        @Override public boolean accept(long dialogId, String text, int completionMode) {
            return nativeImeDialogAccept(dialogId, text, completionMode);
        }

        @Override public void cancel(long dialogId) {
            nativeImeDialogCancel(dialogId);
        }
    });

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // mBrokenLibraries is SDL's flag for native libraries that failed to load; returning false
        // leaves the event unhandled.
        if (mBrokenLibraries) return false;
        int eventSource = event.getSource();
        // Joystick motion goes to RuntimeJoystickMotion first, which hands it to SDL's controller
        // manager; only events it declines reach the default dispatch.
        if (RuntimeJoystickMotion.dispatch(
                event,
                eventSource,
                event.getActionMasked(),
                SDLControllerManager::handleJoystickMotionEvent)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Whatever SDL requests, the runtime stays in sensor landscape.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    @Override protected void onCreate(Bundle state) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The CPU translator and the audio environment variable are set before super.onCreate,
        // where SDL loads the native library, so both are in place before native code starts.
        cpuTranslator = CpuTranslatorSettings.configureRuntime(
                this, getIntent(), false, TAG);
        RuntimeDisplaySettings.configureGameAudio(getIntent());
        super.onCreate(state);
        // With broken libraries there is no native bridge, so the overlay, the native attach and
        // the back callback are all skipped.
        if (mBrokenLibraries) return;
        installRuntimeOverlay();
        // A missing native method throws UnsatisfiedLinkError; it is logged, nativeImeUiAttached
        // stays false and the overlay stays inactive.
        try {
            nativeImeUiAttached = nativeAttachImeUi();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "LUMEN_ANDROID_IME_UI_V1 FAIL java=ps5-attach", e);
        }
        if (runtimeOverlay != null) runtimeOverlay.setRuntimeInputReady(nativeImeUiAttached);
        backCallback = Api33Back.register(this, this::handleRuntimeBack);
        scheduleFullscreen();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        imeUi.onResume();
        // resumed must be set before this call, because updateInputState reads it.
        updateInputState();
        scheduleFullscreen();
    }

    @Override protected void onPause() {
        // The order is the reverse of onResume: the overlay is deactivated and the dialog UI
        // paused before SDL's own pause.
        resumed = false;
        updateInputState();
        imeUi.onPause();
        super.onPause();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateInputState();
        if (hasFocus) scheduleFullscreen();
    }

    private void updateInputState() {
        // Active needs all three conditions; losing any one, such as window focus, turns the
        // overlay off.
        if (runtimeOverlay != null) runtimeOverlay.setActive(resumed && hasWindowFocus() && nativeImeUiAttached);
    }

    private void installRuntimeOverlay() {
        // Without SDL's layout or surface, runtimeOverlay stays null, and every later overlay call
        // checks for that.
        if (mLayout == null || mSurface == null) return;
        runtimeOverlay = new RuntimeOverlayView(
                this, "PlayStation 5", this, this);
        mLayout.addView(runtimeOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        RuntimeSurfaceLayout.attach(mLayout, mSurface, runtimeOverlay);
    }

    /**
     * This may be called off the UI thread, so the update is posted there and dropped if the
     * overlay is gone or the activity is ending.
     */
    public void onNativeControllerState(boolean connected, boolean authenticationActive) {
        runOnUiThread(() -> {
            if (runtimeOverlay == null || isFinishing() || isDestroyed()) return;
            runtimeOverlay.setPhysicalControllerConnected(connected, authenticationActive);
        });
    }

    private void scheduleFullscreen() {
        View decor = getWindow().getDecorView();
        // Removing before posting merges repeated requests from onCreate, onResume and focus
        // changes into one pending fullscreen pass.
        decor.removeCallbacks(enterFullscreen);
        decor.post(enterFullscreen);
    }

    private void enterFullscreen() {
        RuntimeSurfaceLayout.enterFullscreen(this, mLayout);
    }

    @Override public void onVirtualButton(int button, boolean pressed) {
        // Virtual controller input is dropped until the native bridge is attached.
        if (nativeImeUiAttached) nativeVirtualButton(button, pressed);
    }

    @Override public void onVirtualAxis(int axis, int value) {
        if (nativeImeUiAttached) nativeVirtualAxis(axis, value);
    }

    @Override public void onVirtualControllerReset() {
        if (nativeImeUiAttached) nativeResetVirtualController();
    }

    @Override public long getPresentedFrameCount() {
        // -1 means no native frame counter is available.
        return nativeImeUiAttached ? nativeGetPresentedFrameCount() : -1L;
    }

    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter log, String[] args) {
        super.dump(prefix, fd, log, args);
        log.print(prefix);
        log.print("LUMEN_RUNTIME_PRESENTED_FRAMES=");
        // If the native symbol cannot be linked, the dump still completes and prints -1.
        try {
            log.println(getPresentedFrameCount());
        } catch (UnsatisfiedLinkError e) {
            log.println(-1L);
        }
        if (nativeImeUiAttached) {
            log.print(prefix);
            log.println(nativeGetRenderTimingSnapshot());
            // Readback samples are printed only when some dump argument equals lumen-readbacks;
            // the first match ends the dump.
            if (args == null) return;
            for (String argument : args) {
                if ("lumen-readbacks".equals(argument)) {
                    log.print(prefix);
                    log.println(nativeGetReadbackSamples());
                    return;
                }
            }
        }
    }

    @Override public boolean requestRuntimeExit() {
        if (runtimeOverlay != null) runtimeOverlay.setActive(false);
        finish();
        return true;
    }

    @Override public void finish() {
        // A call from a non-UI thread reposts itself, so super.finish and the process kill always
        // run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::finish);
            return;
        }
        super.finish();
        // Every finish ends the process, so the next launch always starts a fresh native runtime.
        retireRuntimeProcess("finish");
    }

    // Ends the whole runtime process; the reason is informational only.
    private void retireRuntimeProcess(String reason) {
        Process.killProcess(Process.myPid());
    }

    @Override public void onBackPressed() {
        handleRuntimeBack();
    }

    private void handleRuntimeBack() {
        // Back first dismisses an active text dialog, then opens the game menu; the default back
        // behaviour runs only when there is no overlay.
        if (imeUi.cancelActive()) return;
        if (runtimeOverlay != null) {
            runtimeOverlay.showGameMenu();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Native dialog state is handed unchanged to imeUi, which reads the active and status values.
     */
    public void onNativeImeDialog(long id, String description, String initialText,
            String submitLabel, int cursor, int passwordMode, int multiLine,
            int active, int status) {
        imeUi.onNativeImeDialog(id, description, initialText, submitLabel, cursor,
                passwordMode, multiLine, active, status);
    }

    @Override protected String[] getLibraries() {
        // SDL loads only this library; getMainFunction names the entry point in it that receives
        // the array from getArguments.
        return new String[] {"lumen_android_ps5"};
    }

    @Override protected String getMainFunction() {
        return "LumenAndroidPs5MainV1";
    }

    /**
     * On any validation failure this logs and returns an empty array instead of throwing, so the
     * main function receives no arguments.
     */
    @Override protected String[] getArguments() {
        try {
            // The host check takes the SDK level and the system page size, such as 4096 or 16384
            // bytes; an unsupported host fails before any intent data is read.
            if (!RuntimeSupport.isRuntimePlatformSupported(
                    true,
                    true,
                    Build.VERSION.SDK_INT,
                    Os.sysconf(OsConstants._SC_PAGESIZE))) {
                throw new IOException("unsupported FEX host");
            }
            String gameId = getIntent().getStringExtra("lumen.gameId");
            String romRoot = getIntent().getStringExtra("lumen.romRoot");
            String gameDir = getIntent().getStringExtra("lumen.gameDir");
            // The game id must be 1 to 32 characters from A-Z, 0-9, underscore and hyphen, so a
            // lowercase id fails. Because it later becomes a directory name, this check keeps it
            // to a single path segment. Both paths must also be absolute.
            if (gameId == null || !gameId.matches("[A-Z0-9_-]{1,32}") || romRoot == null || gameDir == null
                    || !new File(romRoot).isAbsolute() || !new File(gameDir).isAbsolute()) {
                throw new IOException("invalid explicit ROM identity or path");
            }
            GameLibrary library = new GameLibrary(this);
            GameRecord record = library.validateRuntimeGame(
                    new File(romRoot), new File(gameDir), gameId);
            // The record must exist, have the expected console system, and resolve to the same
            // canonical directory as gameDir. A gameDir that differs only by symlinks or ..
            // segments still matches; a different directory is rejected.
            if (record == null
                    || record.getConsoleSystem() != GameRecord.ConsoleSystem.PS5
                    || !record.getGameDirectory().getCanonicalFile()
                    .equals(new File(gameDir).getCanonicalFile())) {
                throw new IOException("PS5 metadata validation failed");
            }
            GameLibrary.initializeDocumentAccess(this, new File(romRoot));
            // The overlay is updated on the UI thread, because this method may run on another
            // thread.
            runOnUiThread(() -> {
                if (runtimeOverlay != null) {
                    runtimeOverlay.setGameMetadata(record.getTitle(),
                            record.getTitleId(), record.getContentId(),
                            record.getVersion());
                }
            });
            // Per-game data lives under files/RuntimeData/<gameId>. Each launch adds a session
            // directory named from the current milliseconds and the pid, such as
            // session-<millis>-12345.
            File runtimeRoot = new File(new File(getFilesDir(), "RuntimeData"), gameId);
            File sessionRoot = new File(new File(runtimeRoot, "PS5Sessions"),
                    "session-" + System.currentTimeMillis() + "-" + Process.myPid());
            // mkdirs returns false if the directory already exists, so a reused name also fails
            // the launch.
            if (!sessionRoot.mkdirs()) {
                throw new IOException("cannot create isolated session directory");
            }
            boolean upstreamImportDiagnostic =
                    getIntent().getBooleanExtra("lumen.ps5UpstreamImportFallback", false);
            // The legacy trace selectors are fixed to off in the direct engine.
            boolean frameTraceEnabled = false;
            boolean frameTimingEnabled = false;
            boolean imagePublicationSnapshotEnabled = false;
            if (frameTraceEnabled || frameTimingEnabled || imagePublicationSnapshotEnabled) {
                throw new IOException("legacy PS5 engine selectors are unavailable in the direct engine");
            }
            String[] ps5DriverArguments = Ps5VulkanDriverConfig.arguments(this);
            RuntimeDisplaySettings.Resolution display =
                    RuntimeDisplaySettings.resolution(getIntent());
            // Position is the contract with the main function, in thirteen fixed slots: game dir,
            // runtime root, session root, width, height, a constant 0, the import flag, two driver
            // values, three trace flags, then the last driver value. With HD, width and height are
            // 1280 and 720.
            return new String[] {
                    record.getGameDirectory().getCanonicalPath(),
                    runtimeRoot.getCanonicalPath(),
                    sessionRoot.getCanonicalPath(),
                    Integer.toString(display.width),
                    Integer.toString(display.height),
                    "0",
                    upstreamImportDiagnostic ? "1" : "0",
                    ps5DriverArguments[0],
                    ps5DriverArguments[1],
                    frameTraceEnabled ? "1" : "0",
                    frameTimingEnabled ? "1" : "0",
                    imagePublicationSnapshotEnabled ? "1" : "0",
                    ps5DriverArguments[2]
            };
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "LUMEN_ANDROID_PS5_LAUNCH_V1 FAIL java=validation", e);
            return new String[0];
        }
    }

    @Override protected void onDestroy() {
        // Drops any pending fullscreen post so it does not run after the window is torn down.
        getWindow().getDecorView().removeCallbacks(enterFullscreen);
        if (runtimeOverlay != null) {
            runtimeOverlay.detach();
            runtimeOverlay = null;
        }
        if (backCallback != null) {
            Api33Back.unregister(this, backCallback);
            backCallback = null;
        }
        imeUi.onDestroy();
        // nativeImeUiAttached is cleared in finally, so it ends up false even if detach fails to
        // link.
        if (nativeImeUiAttached) {
            try {
                nativeDetachImeUi();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "LUMEN_ANDROID_IME_UI_V1 FAIL java=ps5-detach", e);
            } finally {
                nativeImeUiAttached = false;
            }
        }
        // The process ends here, before SDL's onDestroy runs.
        retireRuntimeProcess("destroy");
        super.onDestroy();
    }

    /**
     * Wraps the platform back dispatcher and returns the callback as Object, so the outer field
     * does not need the platform type.
     */
    private static final class Api33Back {
        static Object register(Ps5RuntimeActivity activity, Runnable action) {
            OnBackInvokedCallback callback = action::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return callback;
        }

        static void unregister(Ps5RuntimeActivity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback);
        }
    }

    /**
     * These are implemented in the lumen_android_ps5 library. Apart from attach and the dialog
     * callbacks, the activity calls them only while nativeImeUiAttached is true.
     */
    private native boolean nativeAttachImeUi();
    private native void nativeDetachImeUi();
    private native void nativeVirtualButton(int button, boolean pressed);
    private native void nativeVirtualAxis(int axis, int value);
    private native void nativeResetVirtualController();
    private native long nativeGetPresentedFrameCount();
    private native String nativeGetRenderTimingSnapshot();
    private native String nativeGetReadbackSamples();
    private native boolean nativeImeDialogUpdate(long id, String value, int cursor);
    private native boolean nativeImeDialogAccept(long id, String value, int completionMode);
    private native void nativeImeDialogCancel(long id);
}
