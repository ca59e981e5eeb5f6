/*
 * Runs the app's dashboard screen and every library operation it starts: choosing a ROM folder,
 * copying or moving games into private storage, resuming or cancelling a pending transfer,
 * deleting games, choosing a graphics driver and launching a game's runtime activity. Slow work
 * runs one task at a time on libraryExecutor. Each task posts its result back with runOnUiThread,
 * and the UI side drops it when the activity is gone or the operation is no longer current.
 * Results are judged current by comparing libraryUiGeneration or the identity of
 * documentImportCancellation. romStorageOperationInProgress and the other busy flags block a
 * second operation while one is still running. Extras on the launching intent can also drive
 * native preflight checks and runtime launches without touching the UI.
 */
package it.telderex.lumenemu.spike;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.telderex.lumenemu.spike.catalog.GameCompatibilityCatalog;
import it.telderex.lumenemu.spike.dashboard.DashboardView;
import it.telderex.lumenemu.spike.dashboard.RomFolderPickerDialog;
import it.telderex.lumenemu.spike.model.GameRecord;
import it.telderex.lumenemu.spike.theme.LumenTheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * A lifecycle rule runs through the whole class: onCreate restores the picker and access flags
 * before it builds the dashboard, and onDestroy cancels any import before it shuts down the
 * executor. Background tasks only touch dashboard fields from runOnUiThread callbacks, and every
 * such callback checks whether the activity still exists first.
 */
public final class MainActivity extends Activity {
    private static final String TAG = "LumenAndroidSpike";
    /**
     * Intent extra keys. The same key is read from harness intents in handleIntentHarness and
     * handleRuntimeLaunchHarness and written into launch intents in startRuntimeActivity and
     * launchSucciDemo, so renaming one changes both sides of the contract.
     */
    private static final String GAME_ID_EXTRA = "lumen.gameId";
    private static final String RUNTIME_LAUNCH_EXTRA = "lumen.runtimeLaunch";
    private static final String RUNTIME_PREFLIGHT_EXTRA = "lumen.runtimePreflight";
    private static final String ROM_ROOT_EXTRA = "lumen.romRoot";
    private static final String GAME_DIRECTORY_EXTRA = "lumen.gameDir";
    private static final String PROFILE_EXTRA = "lumen.profile";
    private static final String PERFORMANCE_PROFILE_EXTRA = "lumen.performanceProfile";
    private static final String RUNTIME_DIAGNOSTICS_EXTRA = "lumen.runtimeDiagnostics";
    private static final String FEX_JIT_SYMBOLS_EXTRA = "lumen.fexJitSymbols";
    private static final String COMPATIBILITY_EXPERIMENTS_EXTRA = "lumen.compatibilityExperiments";
    private static final String PS5_UPSTREAM_IMPORT_FALLBACK_EXTRA = "lumen.ps5UpstreamImportFallback";
    /**
     * Request codes for startActivityForResult and createPendingResult; onActivityResult tells
     * results apart only by these values, so they must stay distinct from each other and from any
     * codes gameSaveUi handles.
     */
    private static final int REQUEST_HOMEBREW_ROOT = 4102;
    private static final int REQUEST_DIRECT_STORAGE_ACCESS = 4103;
    private static final int REQUEST_PS4_FAILURE = 4104;
    /**
     * Bundle keys for the picker and access flags that onSaveInstanceState writes and onCreate
     * reads back. This lets a folder-choice flow that was in progress continue after the activity
     * is recreated.
     */
    private static final String ROM_PICKER_PENDING_STATE = "lumen.documentTreePickerPending";
    private static final String DIRECT_ACCESS_REQUESTED_STATE = "lumen.directAccessRequested";
    private static final String DIRECT_ACCESS_PENDING_STATE = "lumen.directAccessPending";
    private static final String DIRECT_ACCESS_CHOOSE_STATE = "lumen.directAccessChooseFolder";
    private static final String DIRECT_PICKER_PENDING_STATE = "lumen.directFolderPickerPending";
    private static final String INTENT_HARNESS_CONSUMED_STATE = "lumen.intentHarnessConsumed";
    private static final String ROM_IMPORT_INTERRUPTED_STATE = "lumen.romImportInterrupted";
    /**
     * A single worker thread makes library tasks run strictly in submission order. For example,
     * the folder-selection reset queued in onCreate always finishes before the first reloadLibrary
     * scan starts. The thread is a daemon so it never keeps the process alive, and onDestroy shuts
     * it down.
     */
    private final ExecutorService libraryExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LumenRomLibrary");
        thread.setDaemon(true);
        return thread;
    });
    private GameLibrary gameLibrary;
    private DashboardView dashboard;
    private RomFolderPickerDialog directFolderPicker;
    /**
     * True while the document-tree picker is open; saved in the instance state so the busy state
     * survives recreation.
     */
    private boolean documentPickerPending;
    /**
     * directAccessRequested means the all-files-access explanation dialog was shown.
     * directAccessPending means the settings screen was actually started and its result is still
     * awaited. onCreate re-shows the dialog only when the first is set and the second is not.
     */
    private boolean directAccessRequested;
    private boolean directAccessPending;
    private boolean directPickerPending;
    /**
     * Decides what happens once all-files access is granted: true opens the folder picker, false
     * only ends the busy state and rescans.
     */
    private boolean chooseDirectFolderAfterAccess;
    /**
     * Set from the saved DIRECT_PICKER_PENDING_STATE in onCreate; onResume consumes it once to
     * reopen the in-app folder picker, or to ask for access again when access was lost.
     */
    private boolean restoreDirectPicker;
    /**
     * Keeps the harness extras from being acted on twice for the same intent, including after
     * recreation, because the flag is saved in the instance state.
     */
    private boolean intentHarnessConsumed;
    private boolean nativeLibraryLoaded;
    private boolean runtimeLaunchAvailable;
    /**
     * onCreate already queues a library reload, so the first onResume after it skips its own
     * reload.
     */
    private boolean firstResume = true;
    /**
     * Non-null only while an import, move, resume or permanent cancellation is current. Background
     * callbacks compare their own signal with this field by identity to tell whether their result
     * still applies. finishDocumentImport sets it back to null.
     */
    private CancellationSignal documentImportCancellation;
    /**
     * The one slot for the folder-flow dialog currently on screen; each new progress, selection or
     * confirmation dialog first dismisses whatever is stored here.
     */
    private AlertDialog documentImportDialog;
    private AlertDialog incompleteSourceDialog;
    /**
     * Set through setDocumentImportBusy, or directly by deleteLibraryGame. While true,
     * reloadLibrary results and pending-move dialogs are dropped and libraryMutationInProgress
     * refuses new operations.
     */
    private boolean romStorageOperationInProgress;
    /**
     * Coalescing state for showPendingMove: a cancellation request made while a query is in flight
     * is OR-ed into pendingDialogCancellationRequested, and pendingDialogQueryInFlight keeps a
     * second query from being queued.
     */
    private boolean pendingDialogCancellationRequested;
    private boolean permanentCancellationRequested;
    private boolean pendingDialogQueryInFlight;
    /**
     * Each of these makes its explanation dialog appear once; the flag is reset when a later
     * folder selection succeeds or when the pending move is found to be gone.
     */
    private boolean unavailableLibraryExplained;
    private boolean pendingMoveExplained;
    /**
     * Incremented by invalidateLibraryUiCallbacks. Callbacks capture the value when their work is
     * queued and do nothing if it has changed by the time they run on the UI thread.
     */
    private long libraryUiGeneration;
    /**
     * The most recent progress coalescer; finishDocumentImport closes it so a late copy callback
     * cannot update a dialog that belongs to a later operation.
     */
    private TransferProgressUi activeTransferProgress;
    private GameSaveUi gameSaveUi;
    /**
     * True from the moment the bundled benchmark starts preparing until its result reaches the UI
     * thread; counted by libraryMutationInProgress like a storage operation.
     */
    private boolean benchmarkPreparing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved flags have to be restored before setDocumentImportBusy and
        // requestDirectStorageAccess run further down, because both read them.
        documentPickerPending = savedInstanceState != null
                && savedInstanceState.getBoolean(ROM_PICKER_PENDING_STATE, false);
        if (savedInstanceState != null) {
            directAccessRequested = savedInstanceState.getBoolean(DIRECT_ACCESS_REQUESTED_STATE, false);
            directAccessPending = savedInstanceState.getBoolean(DIRECT_ACCESS_PENDING_STATE, false);
            chooseDirectFolderAfterAccess = savedInstanceState.getBoolean(DIRECT_ACCESS_CHOOSE_STATE, false);
            restoreDirectPicker = savedInstanceState.getBoolean(DIRECT_PICKER_PENDING_STATE, false);
        }
        intentHarnessConsumed = savedInstanceState != null
                && savedInstanceState.getBoolean(INTENT_HARNESS_CONSUMED_STATE, false);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        configureSystemBars();
        gameLibrary = new GameLibrary(this);
        gameSaveUi = new GameSaveUi(this);
        GameCompatibilityCatalog catalog = GameCompatibilityCatalog.load(this);
        // The native library must be loaded before detectRuntimeLaunchCapability runs, since that
        // method also requires nativeLibraryLoaded to be true.
        nativeLibraryLoaded = loadNativeLibrary();
        runtimeLaunchAvailable = detectRuntimeLaunchCapability();
        // The dashboard reports user actions through this listener; each action leads to one of
        // the activity's own methods, and those methods apply the busy checks.
        dashboard = new DashboardView(this, catalog, runtimeLaunchAvailable, new DashboardView.Listener() {
            @Override
            public void onPlay(GameRecord game) {
                launchProductRuntime(game);
            }

            @Override
            public void onChooseRomRoot() {
                chooseRomRoot();
            }

            @Override
            public void onFinishRomMove() {
                showPendingMove(null);
            }

            @Override
            public void onMoveRomsToPrivate() {
                moveRomsToPrivate();
            }

            @Override
            public void onChooseVulkanDriver() {
                chooseVulkanDriver();
            }

            @Override
            public void onDeleteGame(GameRecord game) {
                deleteLibraryGame(game);
            }

            @Override
            public void onManageSaves() {
                // The save manager opens only while no storage operation or benchmark preparation
                // is running, so it never competes with them for the same files.
                if (!romStorageOperationInProgress && !benchmarkPreparing) {
                    gameSaveUi.show();
                }
            }

            @Override
            public void onShowFpsChanged(boolean enabled) {
                RuntimeDisplaySettings.setShowFps(MainActivity.this, enabled);
            }

            @Override
            public void onControllerOpacityChanged(int percent) {
                RuntimeDisplaySettings.setControllerOpacity(MainActivity.this, percent);
            }
        });
        dashboard.setDisplaySettings(
                RuntimeDisplaySettings.showFps(this),
                RuntimeDisplaySettings.controllerOpacity(this));
        // Queued on the executor, so the driver label shows up after the first task completes
        // rather than during onCreate.
        refreshVulkanDriver();
        setContentView(dashboard);
        // After recreation in the middle of a picker or access flow, the dashboard stays disabled;
        // the false-to-true change in setDocumentImportBusy also invalidates older callbacks.
        setDocumentImportBusy(documentPickerPending || directAccessRequested || restoreDirectPicker);
        // Dialogs are not restored after recreation. If the explanation was showing but settings
        // had not been opened yet, it is shown again here with the same follow-up choice.
        if (directAccessRequested && !directAccessPending) {
            requestDirectStorageAccess(chooseDirectFolderAfterAccess);
        }
        // Queued ahead of reloadLibrary; because the executor has only one thread, the reset
        // always completes before the scan reads the folder selection. A failure is only logged,
        // and the scan still runs.
        libraryExecutor.execute(() -> {
            try {
                gameLibrary.resetLegacyFolderSelectionOnce();
            } catch (IOException exception) {
                Log.e(TAG, "LUMEN_ROM_LIBRARY state=selection-reset-failed", exception);
            }
        });
        // Runs before reloadLibrary so any harness work is queued first; consumeIntentHarness
        // returns immediately when the restored flag says this intent was already handled.
        consumeIntentHarness(getIntent());
        reloadLibrary();
        // onDestroy cancels an import that is still running, so after recreation the user is told
        // the move was interrupted instead of seeing it disappear without explanation.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(ROM_IMPORT_INTERRUPTED_STATE, false)) {
            Toast.makeText(this, R.string.rom_move_interrupted_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent may carry new harness extras, so the consumed flag is cleared before it is
        // processed.
        intentHarnessConsumed = false;
        consumeIntentHarness(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The in-app folder picker was open when the state was saved. It is reopened if all-files
        // access is still granted; otherwise access is requested again with a follow-up folder
        // choice. Either way this resume does not reload.
        if (restoreDirectPicker) {
            restoreDirectPicker = false;
            firstResume = false;
            if (Environment.isExternalStorageManager()) {
                openDirectFolderPicker();
            } else {
                requestDirectStorageAccess(true);
            }
            return;
        }
        if (firstResume) {
            firstResume = false;
            return;
        }
        // Later resumes, such as returning from a game or from settings, rescan the library unless
        // a storage operation owns the dashboard.
        if (dashboard != null && !romStorageOperationInProgress) {
            reloadLibrary();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ROM_PICKER_PENDING_STATE, documentPickerPending);
        outState.putBoolean(DIRECT_ACCESS_REQUESTED_STATE, directAccessRequested);
        outState.putBoolean(DIRECT_ACCESS_PENDING_STATE, directAccessPending);
        outState.putBoolean(DIRECT_ACCESS_CHOOSE_STATE, chooseDirectFolderAfterAccess);
        // directPickerPending is stored under the key that onCreate reads into
        // restoreDirectPicker, so an open picker is reopened once on the next resume.
        outState.putBoolean(DIRECT_PICKER_PENDING_STATE, directPickerPending);
        // A non-null cancellation signal means an import was running; onCreate uses this flag to
        // show the interrupted-move toast.
        outState.putBoolean(ROM_IMPORT_INTERRUPTED_STATE, documentImportCancellation != null);
        outState.putBoolean(INTENT_HARNESS_CONSUMED_STATE, intentHarnessConsumed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (directFolderPicker != null) {
            directFolderPicker.dismiss();
            directFolderPicker = null;
        }
        if (gameSaveUi != null) {
            gameSaveUi.close();
        }
        // Checked before cancelDocumentImport, which signals the cancellation but leaves the field
        // set.
        boolean importInProgress = documentImportCancellation != null;
        cancelDocumentImport();
        dismissDocumentImportDialog();
        if (incompleteSourceDialog != null) {
            incompleteSourceDialog.dismiss();
        }
        // For a plain configuration change with no import running, shutdown lets queued tasks
        // finish, and their UI callbacks skip work once isDestroyed is true. In every other case
        // shutdownNow also interrupts the running task. The recreated activity gets a new
        // executor.
        if (isChangingConfigurations() && !importInProgress) {
            libraryExecutor.shutdown();
        } else {
            libraryExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PS4_FAILURE) {
            // The runtime reports a stopped PS4 game by sending the pending result made in
            // addPs4FailureReceiver with result code 1. Any other code, a missing intent, a
            // finishing activity or an empty message produces no dialog.
            if (resultCode != 1 || data == null || isFinishing()) {
                return;
            }
            String message = data.getStringExtra(RuntimeActivity.FAILURE_MESSAGE);
            if (message == null || message.isEmpty()) {
                return;
            }
            AlertDialog.Builder recovery = new AlertDialog.Builder(this)
                    .setTitle("PS4 game stopped")
                    .setMessage(message)
                    .setPositiveButton("Close", null);
            // For a graphics failure, the reported GPU is remembered on the executor and
            // refreshVulkanDriver is queued after it on the same thread, so the refreshed label
            // already includes it. The dialog also offers a button that opens the driver chooser.
            if (data.getBooleanExtra(RuntimeActivity.GRAPHICS_FAILURE, false)) {
                String systemGpu = data.getStringExtra(RuntimeActivity.SYSTEM_GPU);
                libraryExecutor.execute(() -> VulkanDriverDevice.rememberSystemGpu(this, systemGpu));
                refreshVulkanDriver();
                recovery.setNeutralButton("Graphics driver", (dialog, which) -> chooseVulkanDriver());
            }
            recovery.show();
            return;
        }
        if (requestCode == REQUEST_DIRECT_STORAGE_ACCESS) {
            // The settings screen's result code is not consulted; whether access was granted is
            // read back from Environment.isExternalStorageManager() after both flags are cleared.
            directAccessPending = false;
            directAccessRequested = false;
            if (Environment.isExternalStorageManager()) {
                unavailableLibraryExplained = false;
                // When granting access came from chooseRomRoot, the flow continues to the folder
                // picker. When it came from a failed scan, it ends the busy state and rescans with
                // the new access.
                if (chooseDirectFolderAfterAccess) {
                    openDirectFolderPicker();
                } else {
                    finishDocumentImport();
                    reloadLibrary();
                }
            } else {
                showDocumentImportError(
                        new IOException(getString(R.string.rom_direct_access_denied)));
            }
            return;
        }
        if (requestCode == REQUEST_HOMEBREW_ROOT) {
            // Cancelling the picker or returning without a URI ends the flow quietly and leaves
            // the previous folder in place.
            documentPickerPending = false;
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                finishDocumentImport();
                return;
            }
            // A grant is only kept for a content URI that came back with read access. The flags
            // are masked down to read and write because takePersistableUriPermission accepts only
            // those two bits.
            if ("content".equals(data.getData().getScheme())
                    && (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    int permissions = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(data.getData(), permissions);
                } catch (SecurityException exception) {
                    showDocumentImportError(new IOException(
                            "Android could not keep access to this folder. Choose it again.",
                            exception));
                    return;
                }
                prepareDocumentImport(data.getData());
                return;
            }
            showDocumentImportError(new IOException(
                    "Android did not grant access to the selected homebrew folder."));
            return;
        }
        // Request codes not handled above go to gameSaveUi first; only results it does not claim
        // fall through to the framework.
        if (gameSaveUi == null || !gameSaveUi.onActivityResult(
                requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void configureSystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(LumenTheme.CANVAS);
        window.setNavigationBarColor(LumenTheme.SURFACE);
        window.setNavigationBarDividerColor(LumenTheme.BORDER);
    }

    /**
     * Returns false instead of throwing when the library cannot load, which disables the intent
     * harness and runtime launches for this activity instance.
     */
    private boolean loadNativeLibrary() {
        try {
            System.loadLibrary("lumen_android_dashboard");
            return true;
        } catch (RuntimeException | UnsatisfiedLinkError exception) {
            Log.e(TAG, "LUMEN_ANDROID_SPIKE_V1 FAIL java=" + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Passes the SDK level and the kernel page size to RuntimeSupport, and also requires the
     * native library; a RuntimeException from either check counts as unsupported.
     */
    private boolean detectRuntimeLaunchCapability() {
        try {
            return RuntimeSupport.isRuntimePlatformSupported(
                    true,
                    true,
                    Build.VERSION.SDK_INT,
                    Os.sysconf(OsConstants._SC_PAGESIZE))
                    && nativeLibraryLoaded;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private void reloadLibrary() {
        // Captured on the UI thread before queuing. The scan's result is discarded if an import
        // started or finished in the meantime, because both change the generation.
        long generation = libraryUiGeneration;
        libraryExecutor.execute(() -> {
            boolean pendingMove;
            try {
                // A receipt that cannot be read is treated as no pending move, so the scan still
                // runs and the dashboard still fills.
                pendingMove = gameLibrary.hasPendingDocumentMove();
            } catch (IOException exception) {
                Log.w(TAG, "LUMEN_DOCUMENT_MOVE state=receipt-unavailable", exception);
                pendingMove = false;
            }
            try {
                GameLibrary.LibrarySnapshot content = gameLibrary.snapshot();
                // The bundled benchmark is put in front of the scanned games, on the worker
                // thread, before anything is posted to the UI.
                List<GameRecord> games = withBundledBenchmark(content.getGames());
                boolean hasPendingMove = pendingMove;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || generation != libraryUiGeneration
                            || romStorageOperationInProgress) {
                        return;
                    }
                    updateDashboardStorage(content.getRoot());
                    dashboard.setGames(games);
                    dashboard.setPendingRomMove(hasPendingMove);
                    // pendingMoveExplained limits the automatic pending-move dialog to once per
                    // explanation cycle; invalidateLibraryUiCallbacks and a query that finds
                    // nothing pending both start a new cycle.
                    if (hasPendingMove && !pendingMoveExplained) {
                        showPendingMove(null);
                    }
                });
            } catch (IOException | RuntimeException exception) {
                // On a failed scan the dashboard state is chosen in this order: selection reset
                // required, then the root's info is readable, then a root is selected but
                // unreadable. The folder facts are gathered here on the worker thread.
                Log.e(TAG, "LUMEN_ROM_LIBRARY state=scan-failed", exception);
                boolean hasRomRoot = gameLibrary.hasSelectedRomRoot();
                boolean resetRequired = gameLibrary.isFolderSelectionRequired();
                GameLibrary.RomRootInfo rootInfo = null;
                if (hasRomRoot) {
                    try {
                        rootInfo = gameLibrary.getRomRootInfo();
                    } catch (IOException | RuntimeException rootException) {
                        Log.w(TAG, "LUMEN_ROM_LIBRARY root=unavailable", rootException);
                    }
                }
                // The fallback list contains only the benchmark, if it could be prepared; when it
                // is empty, the dashboard shows the library error text instead.
                List<GameRecord> games = withBundledBenchmark(Collections.emptyList());
                boolean hasPendingMove = pendingMove;
                GameLibrary.RomRootInfo unavailableRoot = rootInfo;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || generation != libraryUiGeneration
                            || romStorageOperationInProgress) {
                        return;
                    }
                    if (resetRequired) {
                        dashboard.setRomFolderSelectionRequired();
                        // Shown once per failure cycle: unavailableLibraryExplained stays true
                        // until a folder selection or import succeeds. It is also held back while
                        // a pending move will show its own dialog.
                        if (!hasPendingMove && !unavailableLibraryExplained
                                && !romStorageOperationInProgress) {
                            unavailableLibraryExplained = true;
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.rom_folder_reselection_title)
                                    .setMessage(R.string.rom_folder_reselection_message)
                                    .setNegativeButton(R.string.rom_move_cancel, null)
                                    .setPositiveButton(R.string.rom_folder_choose,
                                            (dialog, which) -> chooseRomRoot())
                                    .show();
                        }
                    } else if (unavailableRoot != null) {
                        updateDashboardStorage(unavailableRoot);
                    } else if (hasRomRoot) {
                        dashboard.setSelectedRomStorageUnavailable();
                        if (!hasPendingMove && !unavailableLibraryExplained
                                && !romStorageOperationInProgress) {
                            unavailableLibraryExplained = true;
                            // StorageAccessRequiredException means the folder is present but
                            // all-files access was lost, so the user is asked for access without a
                            // follow-up folder choice. Any other failure just shows the
                            // unavailable description.
                            if (exception instanceof GameLibrary.StorageAccessRequiredException) {
                                requestDirectStorageAccess(false);
                            } else {
                                dashboard.showRomSelectionError(getString(
                                        R.string.rom_direct_unavailable_description));
                            }
                        }
                    }
                    if (!games.isEmpty()) {
                        dashboard.setGames(games);
                    } else {
                        dashboard.setLibraryError("The active homebrew library could not be scanned "
                                + "safely. Choose its folder again to restore access.");
                    }
                    dashboard.setPendingRomMove(hasPendingMove);
                    if (hasPendingMove && !pendingMoveExplained) {
                        showPendingMove(null);
                    }
                });
            }
        });
    }

    private List<GameRecord> withBundledBenchmark(List<GameRecord> games) {
        // Copies the input into a new list, so the caller's list, which may be the unmodifiable
        // empty list, is never changed. The benchmark goes to index 0 so it is always listed
        // first.
        List<GameRecord> outcome = new ArrayList<>(games);
        try {
            GameRecord benchmark = SucciBenchmark.libraryGame(getApplicationContext());
            if (benchmark != null) {
                outcome.add(0, benchmark);
            }
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG, "LUMEN_SUCCI_LIBRARY_V1 FAIL", exception);
        }
        return outcome;
    }

    private void consumeIntentHarness(Intent candidate) {
        if (intentHarnessConsumed || candidate == null) {
            return;
        }
        // Set before any work starts, so a failure inside the handler still counts as consumed and
        // is not retried on recreation.
        intentHarnessConsumed = true;
        // The copy keeps the harness extras for handling, while the extras are removed from the
        // activity's own intent. startRuntimeActivity later reads getIntent(), and a later re-read
        // of that intent must not trigger the launch again.
        Intent harnessUpdate = new Intent(candidate);
        candidate.removeExtra(GAME_ID_EXTRA);
        candidate.removeExtra(RUNTIME_LAUNCH_EXTRA);
        candidate.removeExtra(RUNTIME_PREFLIGHT_EXTRA);
        candidate.removeExtra(FEX_JIT_SYMBOLS_EXTRA);
        candidate.removeExtra(CpuTranslator.INTENT_EXTRA);
        candidate.removeExtra(SucciBenchmark.EXTRA);
        handleIntentHarness(harnessUpdate);
    }

    private void handleIntentHarness(Intent intent) {
        // Every harness path ends up calling native code, so without the library the extras are
        // ignored after being marked consumed.
        if (!nativeLibraryLoaded) {
            return;
        }
        if (SucciBenchmark.requested(intent)) {
            launchSucciDemo(true);
            return;
        }
        String gameId = intent.getStringExtra(GAME_ID_EXTRA);
        if (intent.getBooleanExtra(RUNTIME_LAUNCH_EXTRA, false)) {
            handleRuntimeLaunchHarness(intent, gameId);
            return;
        }
        // With no game id, the harness only runs the native smoke test and reports its marker.
        if (gameId == null) {
            logHarnessReport(nativeRunSmoke());
            return;
        }
        // Ids must be 1 to 32 characters from uppercase letters, digits, underscore and hyphen:
        // "ABCD12345" passes, while "abcd" or a 33-character id produces the invalid-game-id
        // marker without any lookup.
        if (!gameId.matches("[A-Z0-9_-]{1,32}")) {
            logHarnessReport("LUMEN_ANDROID_GAME_PREFLIGHT_V1 FAIL java=invalid-game-id");
            return;
        }
        boolean runtimePreflight = intent.getBooleanExtra(RUNTIME_PREFLIGHT_EXTRA, false);
        libraryExecutor.execute(() -> {
            try {
                GameRecord game = gameLibrary.findByTitleId(gameId);
                if (game == null) {
                    logHarnessReport("LUMEN_ANDROID_GAME_PREFLIGHT_V1 FAIL java=invalid-game-directory");
                    return;
                }
                // PS5 games are never passed to the native preflight here; the marker reports
                // metadata validated and no guest execution, worded as runtime or game preflight
                // depending on the request.
                if (game.getConsoleSystem() == GameRecord.ConsoleSystem.PS5) {
                    logHarnessReport(runtimePreflight
                            ? "LUMEN_ANDROID_RUNTIME_PREFLIGHT_V1 DEFERRED system=PS5 metadata=validated"
                            + " ps4Route=denied runtime=separate-process guestExecution=NOT_RUN"
                            : "LUMEN_ANDROID_GAME_PREFLIGHT_V1 PASS system=PS5 metadata=validated"
                            + " ps4Route=denied runtime=separate-process guestExecution=NOT_RUN");
                    return;
                }
                File gameDirectory = game.getGameDirectory();
                // Document access is set up for the game's parent folder, the ROM root, before the
                // native code reads the game directory by its absolute path.
                GameLibrary.initializeDocumentAccess(this, gameDirectory.getParentFile());
                String marker;
                if (runtimePreflight) {
                    // A runtime preflight needs a per-game data folder under
                    // files/RuntimeData/<gameId>; an existing folder is reused, and one that
                    // cannot be created produces the data-directory failure marker.
                    File dataRoot = new File(new File(getFilesDir(), "RuntimeData"), gameId);
                    if (!dataRoot.isDirectory() && !dataRoot.mkdirs()) {
                        marker = "LUMEN_ANDROID_RUNTIME_PREFLIGHT_V1 FAIL java=data-directory";
                    } else {
                        marker = nativeRuntimePreflight(
                                gameDirectory.getAbsolutePath(), dataRoot.getAbsolutePath());
                    }
                } else {
                    marker = nativePreflightGame(gameDirectory.getAbsolutePath());
                }
                logHarnessReport(marker);
            } catch (IOException exception) {
                logHarnessReport("LUMEN_ANDROID_GAME_PREFLIGHT_V1 FAIL java=rom-root");
            }
        });
    }

    private void handleRuntimeLaunchHarness(Intent intent, String gameId) {
        // A launch request that arrives while a storage operation, benchmark preparation or save
        // operation is running is dropped without a marker.
        if (libraryMutationInProgress()) {
            return;
        }
        final String cpuTranslatorId;
        try {
            // The CPU translator is resolved from the intent first, so an invalid choice is
            // reported before the game id is even checked.
            cpuTranslatorId = CpuTranslatorSettings.resolve(this, intent);
        } catch (IllegalArgumentException exception) {
            logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-cpu-translator");
            return;
        }
        if (gameId == null || !gameId.matches("[A-Z0-9_-]{1,32}")) {
            logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game-id");
            return;
        }
        if (!runtimeLaunchAvailable) {
            logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=runtime-capability-unavailable");
            return;
        }
        libraryExecutor.execute(() -> {
            try {
                // The lookup runs on the worker thread because it may scan storage; the launch
                // itself is then posted back to the UI thread.
                GameRecord game = gameLibrary.findByTitleId(gameId);
                if (game == null) {
                    logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game-directory");
                    return;
                }
                runOnUiThread(() -> {
                    // A launch is still allowed on an activity that is destroyed only because it
                    // is being recreated. In that case restartTask is true, so
                    // startRuntimeActivity starts from the application context with
                    // FLAG_ACTIVITY_NEW_TASK.
                    boolean finishingForRecreation = isChangingConfigurations();
                    if (!isFinishing() && (!isDestroyed() || finishingForRecreation)) {
                        boolean compatibilityExperiments = intent.getBooleanExtra(
                                COMPATIBILITY_EXPERIMENTS_EXTRA, false);
                        final Boolean performanceProfile;
                        try {
                            performanceProfile = optionalRuntimeBooleanSelector(
                                    intent, game, PERFORMANCE_PROFILE_EXTRA);
                        } catch (IllegalArgumentException exception) {
                            logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL"
                                    + " java=invalid-runtime-selector extra="
                                    + exception.getMessage());
                            return;
                        }
                        if (Boolean.TRUE.equals(performanceProfile) && false) {
                            logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL"
                                    + " java=performance-profile-diagnostics-incompatible");
                            return;
                        }
                        // The harness intent is passed as the last argument, so its diagnostic and
                        // compatibility selectors are forwarded together with those of the
                        // activity's own intent.
                        startRuntimeActivity(game, false, compatibilityExperiments,
                                intent.getBooleanExtra(PS5_UPSTREAM_IMPORT_FALLBACK_EXTRA, false),
                                finishingForRecreation,
                                intent.getBooleanExtra(FEX_JIT_SYMBOLS_EXTRA, false),
                                performanceProfile, cpuTranslatorId, intent);
                    }
                });
            } catch (IOException exception) {
                logHarnessReport("LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=rom-root");
            }
        });
    }

    private Boolean optionalRuntimeBooleanSelector(
            Intent intent, GameRecord game, String name) {
        return null;
    }

    private void logHarnessReport(String marker) {
        Log.i(TAG, marker);
        runOnUiThread(() -> showHarnessMarker(marker));
    }

    private void showHarnessMarker(String marker) {
        if (!isFinishing() && !isDestroyed()) {
            dashboard.setHarnessMarker(marker);
        }
    }

    /**
     * Prepares the bundled benchmark on the worker thread and starts RuntimeActivity with a launch
     * intent built here, not through startRuntimeActivity.
     */
    private void launchSucciDemo(boolean restoreFirst) {
        if (libraryMutationInProgress()) {
            return;
        }
        if (!runtimeLaunchAvailable || !requireIdleRuntime("starting the Succi test")) {
            return;
        }
        // Setting benchmarkPreparing makes libraryMutationInProgress return true, which blocks
        // deletes, folder changes and the save manager until preparation reports back.
        benchmarkPreparing = true;
        dashboard.setLibraryOperationInProgress(true);
        Toast.makeText(this, "Preparing Succi…", Toast.LENGTH_SHORT).show();
        libraryExecutor.execute(() -> {
            try {
                if (restoreFirst) {
                    // When restoreFirst is true, the benchmark's restore for an explicit launch is
                    // done before prepare, on the same worker task.
                    SucciBenchmark.restoreForExplicitLaunch(getApplicationContext());
                }
                GameRecord game = SucciBenchmark.prepare(getApplicationContext());
                runOnUiThread(() -> {
                    // The flag is cleared before the finishing check so that it never stays set
                    // after the activity goes away.
                    benchmarkPreparing = false;
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    dashboard.setLibraryOperationInProgress(false);
                    Intent launch = new Intent(this, RuntimeActivity.class);
                    RuntimeDisplaySettings.addToLaunchIntent(this, launch);
                    launch.putExtra(SucciBenchmark.EXTRA, true);
                    launch.putExtra(GAME_ID_EXTRA, game.getTitleId());
                    // The ROM root sent to the runtime is the parent folder of the benchmark's
                    // game directory, the same layout startRuntimeActivity uses for library games.
                    launch.putExtra(ROM_ROOT_EXTRA,
                            game.getGameDirectory().getParent());
                    launch.putExtra(GAME_DIRECTORY_EXTRA,
                            game.getGameDirectory().getAbsolutePath());
                    launch.putExtra(PROFILE_EXTRA, game.getLaunchProfile().getIntentValue());
                    // The benchmark always runs with the "fex" translator and diagnostics off,
                    // whatever the saved translator setting is.
                    launch.putExtra(CpuTranslator.INTENT_EXTRA, CpuTranslator.FEX);
                    launch.putExtra(RUNTIME_DIAGNOSTICS_EXTRA, false);
                    // Adds the pending result that lets a PS4 failure come back to
                    // onActivityResult as a recovery dialog.
                    addPs4FailureReceiver(launch);
                    startActivity(launch);
                });
            } catch (IOException | RuntimeException exception) {
                Log.e(TAG, "LUMEN_SUCCI_BENCHMARK_LAUNCH_V1 FAIL", exception);
                runOnUiThread(() -> {
                    benchmarkPreparing = false;
                    if (!isFinishing() && !isDestroyed()) {
                        dashboard.setLibraryOperationInProgress(false);
                        new AlertDialog.Builder(this)
                                .setTitle("Succi is unavailable")
                                .setMessage(exception.getMessage())
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }
        });
    }

    private void launchProductRuntime(GameRecord game) {
        // Taps are ignored without any message while runtime launch is unavailable or a library
        // mutation is running.
        if (runtimeLaunchAvailable && !libraryMutationInProgress()) {
            if (game.isBundledBenchmark()) {
                launchSucciDemo(false);
                return;
            }
            // Dashboard launches use no diagnostics and no compatibility experiments, and allow
            // the PS5 upstream import fallback; startRuntimeActivity ignores the fallback for
            // non-PS5 games.
            startRuntimeActivity(game, false, false, true);
        }
    }

    private boolean libraryMutationInProgress() {
        // Covers every operation that may write game or save files: folder imports and deletes,
        // benchmark preparation, and a busy save manager.
        return romStorageOperationInProgress || benchmarkPreparing
                || (gameSaveUi != null && gameSaveUi.isBusy());
    }

    private void deleteLibraryGame(GameRecord game) {
        if (libraryMutationInProgress() || !requireIdleRuntime("deleting game files")) {
            return;
        }
        // Set directly instead of through setDocumentImportBusy, so the generation is not bumped;
        // scan results that arrive meanwhile are still dropped because reloadLibrary checks this
        // flag.
        romStorageOperationInProgress = true;
        dashboard.setLibraryOperationInProgress(true);
        Toast.makeText(this, "Deleting " + game.getTitle() + "…", Toast.LENGTH_SHORT).show();
        libraryExecutor.execute(() -> {
            Exception failure = null;
            try {
                if (game.isBundledBenchmark()) {
                    // The bundled benchmark is deleted through SucciBenchmark, since it is not
                    // stored in the library folder.
                    SucciBenchmark.delete(getApplicationContext(), game);
                } else {
                    gameLibrary.deleteGame(game);
                }
            } catch (IOException | RuntimeException exception) {
                failure = exception;
                Log.e(TAG, "LUMEN_GAME_DELETE_V1 FAIL title="
                        + game.getTitleId(), exception);
            }
            Exception result = failure;
            runOnUiThread(() -> {
                // Cleared before the finishing check so the flag never stays set; a rescan follows
                // on both success and failure, so the list shows what is actually on disk.
                romStorageOperationInProgress = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dashboard.setLibraryOperationInProgress(false);
                if (result != null) {
                    new AlertDialog.Builder(this)
                            .setTitle("Game deletion could not be completed")
                            .setMessage(result.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    Toast.makeText(this, game.getTitle() + " deleted", Toast.LENGTH_SHORT).show();
                }
                reloadLibrary();
            });
        });
    }

    /**
     * Refuses the operation while a process named "<package>:runtime" or "<package>:ps5runtime" is
     * running. For example, with package p, a running "p:runtime" blocks it. Shows a dialog, so it
     * must be called on the UI thread.
     */
    private boolean requireIdleRuntime(String operation) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    manager == null ? null : manager.getRunningAppProcesses();
            // A null process list cannot prove that no game is running, so it is treated as a
            // refusal instead of as idle.
            if (processes == null) {
                throw new IOException("Android could not verify whether a game is running. Try again.");
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if ((getPackageName() + ":runtime").equals(process.processName)
                        || (getPackageName() + ":ps5runtime").equals(process.processName)) {
                    throw new IOException("Close the current game before " + operation + ".");
                }
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG, "LUMEN_GAME_FILES_IDLE_CHECK_V1 FAIL", exception);
            new AlertDialog.Builder(this)
                    .setTitle("Action unavailable")
                    .setMessage(exception.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
            return false;
        }
    }

    private void refreshVulkanDriver() {
        libraryExecutor.execute(() -> {
            try {
                // Reads the selected driver's label on the worker thread and clears the
                // dashboard's driver spinner whether the read succeeds or fails.
                String label = VulkanDriverSettings.selected(this).label;
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dashboard.setVulkanDriver(label);
                        dashboard.setDriverSelectionInProgress(false);
                    }
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        dashboard.setVulkanDriver("Driver configuration unavailable");
                        dashboard.setDriverSelectionInProgress(false);
                    }
                });
                Log.e(TAG, "Cannot read graphics driver selection", exception);
            }
        });
    }

    private void chooseVulkanDriver() {
        dashboard.setDriverSelectionInProgress(true);
        libraryExecutor.execute(() -> {
            try {
                List<VulkanDriverSettings.Choice> choices =
                        VulkanDriverSettings.availableChoices(this);
                String selectedId;
                try {
                    // A saved selection that cannot be read leaves selectedId null, so nothing is
                    // pre-checked and the user can pick a new driver.
                    selectedId = VulkanDriverSettings.selected(this).id;
                } catch (IOException exception) {
                    Log.w(TAG, "Choose a driver to replace the invalid configuration", exception);
                    selectedId = null;
                }
                String[] labels = new String[choices.size()];
                // -1 tells setSingleChoiceItems that no entry is checked; it stays -1 when no
                // choice id matches the saved id.
                int checked = -1;
                for (int index = 0; index < choices.size(); index++) {
                    labels[index] = choices.get(index).label;
                    if (choices.get(index).id.equals(selectedId)) {
                        checked = index;
                    }
                }
                int selectedIndex = checked;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    dashboard.setDriverSelectionInProgress(false);
                    new AlertDialog.Builder(this)
                            .setTitle("Graphics driver")
                            .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                                dialog.dismiss();
                                // The choice is looked up by the tapped index in the same list the
                                // labels came from, so labels and ids stay paired.
                                selectVulkanDriver(choices.get(which));
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                });
            } catch (IOException | RuntimeException exception) {
                showVulkanDriverError(exception);
            }
        });
    }

    private void selectVulkanDriver(VulkanDriverSettings.Choice choice) {
        dashboard.setDriverSelectionInProgress(true);
        libraryExecutor.execute(() -> {
            try {
                VulkanDriverSettings.select(this, choice.id);
                // Called from the worker thread, this only queues another executor task, so the
                // new label is read after select has finished.
                refreshVulkanDriver();
            } catch (IOException | RuntimeException exception) {
                showVulkanDriverError(exception);
            }
        });
    }

    /**
     * Can be called from any thread, since the dialog is built inside runOnUiThread; a null
     * exception message is replaced with a generic one.
     */
    private void showVulkanDriverError(Exception exception) {
        Log.e(TAG, "Cannot change graphics driver", exception);
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                dashboard.setDriverSelectionInProgress(false);
                new AlertDialog.Builder(this)
                        .setTitle("Graphics driver unavailable")
                        .setMessage(exception.getMessage() == null
                                ? "The selected driver could not be configured."
                                : exception.getMessage())
                        .setPositiveButton("Close", null)
                        .show();
            }
        });
    }

    private void chooseRomRoot() {
        if (libraryMutationInProgress() || !requireIdleRuntime("changing the library folder")) {
            return;
        }
        // The dashboard is marked busy before access is requested, so the flow keeps it disabled
        // until finishDocumentImport runs.
        setDocumentImportBusy(true);
        if (Environment.isExternalStorageManager()) {
            openDirectFolderPicker();
        } else {
            requestDirectStorageAccess(true);
        }
    }

    /** Opens the document picker, the start of copying or moving games into private storage. */
    private void moveRomsToPrivate() {
        if (libraryMutationInProgress() || !requireIdleRuntime("moving games into app storage")) {
            return;
        }
        setDocumentImportBusy(true);
        openDocumentTreePicker();
    }

    private void requestDirectStorageAccess(boolean thenChooseFolder) {
        dismissDocumentImportDialog();
        setDocumentImportBusy(true);
        // Saved in the instance state, so onCreate can show this dialog again if the activity is
        // recreated before the user answers.
        directAccessRequested = true;
        chooseDirectFolderAfterAccess = thenChooseFolder;
        // Cancel, back or the negative button all call finishDocumentImport, which clears the
        // access flags and re-enables the dashboard.
        documentImportDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rom_direct_access_title)
                .setMessage(R.string.rom_direct_access_message)
                .setNegativeButton(R.string.rom_move_cancel,
                        (dialog, which) -> finishDocumentImport())
                .setOnCancelListener(dialog -> finishDocumentImport())
                .setPositiveButton(R.string.rom_direct_access_settings, (dialog, which) -> {
                    dismissDocumentImportDialog();
                    // Set before starting settings, so a recreation while settings is open waits
                    // for the result instead of showing the dialog again.
                    directAccessPending = true;
                    try {
                        startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.parse("package:" + getPackageName())),
                                REQUEST_DIRECT_STORAGE_ACCESS);
                    } catch (ActivityNotFoundException | SecurityException exception) {
                        // If the app-specific all-files-access screen cannot be opened, the
                        // general list of apps is tried; if that also fails, the flow ends with an
                        // error.
                        try {
                            startActivityForResult(
                                    new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                                    REQUEST_DIRECT_STORAGE_ACCESS);
                        } catch (ActivityNotFoundException | SecurityException general) {
                            showDocumentImportError(new IOException(
                                    "Android could not open file access settings.", general));
                        }
                    }
                })
                .show();
    }

    private void openDirectFolderPicker() {
        // Stops a second picker from being opened while one is being prepared or shown; both
        // picker callbacks clear the flag.
        if (directPickerPending) {
            return;
        }
        directPickerPending = true;
        setDocumentImportBusy(true);
        libraryExecutor.execute(() -> {
            try {
                List<GameLibrary.StorageRoot> roots = gameLibrary.getBrowsableStorageRoots();
                File initial = null;
                // The current ROM root is the picker's starting folder when it can be resolved;
                // otherwise the picker starts with no initial folder.
                if (gameLibrary.hasSelectedRomRoot()) {
                    try {
                        initial = gameLibrary.getRomRoot();
                    } catch (IOException exception) {
                        Log.w(TAG, "LUMEN_ROM_LIBRARY_BROWSER initial=unavailable", exception);
                    }
                }
                File initialRoot = initial;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    directFolderPicker = new RomFolderPickerDialog(this, roots, initialRoot,
                            new RomFolderPickerDialog.Listener() {
                                @Override
                                public void onFolderChosen(File folder) {
                                    directFolderPicker = null;
                                    directPickerPending = false;
                                    // The picker reference and pending flag are cleared before
                                    // selection starts, so a recreation during the scan does not
                                    // reopen the picker.
                                    selectDirectFolder(folder);
                                }

                                @Override
                                public void onCancelled() {
                                    directFolderPicker = null;
                                    directPickerPending = false;
                                    finishDocumentImport();
                                }
                            });
                    directFolderPicker.show();
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> showDocumentImportError(exception));
            }
        });
    }

    private void selectDirectFolder(File folder) {
        setDocumentImportBusy(true);
        showDocumentImportProgress(getString(R.string.rom_direct_checking),
                getString(R.string.rom_direct_reading));
        // A new signal makes this selection the current operation; the failure path compares
        // against it, so only this selection's errors are reported.
        CancellationSignal cancellation = new CancellationSignal();
        documentImportCancellation = cancellation;
        libraryExecutor.execute(() -> {
            try {
                GameLibrary.LibrarySnapshot content =
                        gameLibrary.selectRomRoot(folder, cancellation);
                List<GameRecord> games = withBundledBenchmark(content.getGames());
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // finishDocumentImport bumps the generation and clears the busy state before
                    // the new root and games are shown; unavailableLibraryExplained is cleared so
                    // a later failure is explained again.
                    finishDocumentImport();
                    unavailableLibraryExplained = false;
                    updateDashboardStorage(content.getRoot());
                    dashboard.setGames(games);
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> completeDocumentImportFailure(cancellation, exception));
            }
        });
    }

    private void openDocumentTreePicker() {
        dismissDocumentImportDialog();
        documentPickerPending = true;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for read, write, persistable and prefix grants, so the picker's result can carry
        // rights that onActivityResult keeps with takePersistableUriPermission.
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            startActivityForResult(picker, REQUEST_HOMEBREW_ROOT);
        } catch (ActivityNotFoundException | SecurityException exception) {
            // If no picker can be started, the pending flag is cleared before the error, so the
            // flow does not wait for a result that will never arrive.
            documentPickerPending = false;
            showDocumentImportError(
                    new IOException("Android could not open the folder picker.", exception));
        }
    }

    private void prepareDocumentImport(Uri folderUri) {
        setDocumentImportBusy(true);
        CancellationSignal cancellation = new CancellationSignal();
        documentImportCancellation = cancellation;
        showDocumentImportProgress(getString(R.string.rom_move_finding),
                getString(R.string.rom_move_reading));
        libraryExecutor.execute(() -> {
            try {
                GameLibrary.PrivateMoveSelection selection =
                        gameLibrary.preparePrivateMoveSelection(folderUri, cancellation);
                GameLibrary.LibrarySnapshot restored = null;
                // When the folder holds no new games but contains games that already exist, those
                // are restored into the library before the selection dialog reports that there is
                // nothing new.
                if (selection.games.isEmpty() && selection.existingGameCount > 0) {
                    restored = gameLibrary.restoreExistingPrivateGames(selection, cancellation);
                }
                List<GameRecord> games = restored == null ? null
                        : withBundledBenchmark(restored.getGames());
                GameLibrary.LibrarySnapshot restoredLibrary = restored;
                runOnUiThread(() -> {
                    // A stale or cancelled result still goes through
                    // completeDocumentImportFailure, which returns right away if a newer operation
                    // has replaced this signal.
                    if (!documentImportIsCurrent(cancellation)) {
                        completeDocumentImportFailure(cancellation,
                                new OperationCanceledException());
                        return;
                    }
                    if (restoredLibrary != null) {
                        unavailableLibraryExplained = false;
                        updateDashboardStorage(restoredLibrary.getRoot());
                        dashboard.setGames(games);
                    }
                    showGameMoveSelection(selection);
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> completeDocumentImportFailure(cancellation, exception));
            }
        });
    }

    private void showGameMoveSelection(GameLibrary.PrivateMoveSelection selection) {
        dismissDocumentImportDialog();
        List<GameRecord> games = selection.games;
        // With nothing to import, the result is one of three messages: incomplete source folders,
        // nothing new (already present or existing games), or no games found at all.
        if (games.isEmpty()) {
            if (!selection.incompleteSourceFolders.isEmpty()) {
                finishDocumentImport();
                showIncompleteSourceInformation(selection.incompleteSourceFolders);
                return;
            }
            if (selection.alreadyPresentCount > 0 || selection.existingGameCount > 0) {
                finishDocumentImport();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.rom_move_nothing_new_title)
                        .setMessage(selection.alreadyPresentCount > 0
                                ? R.string.rom_move_nothing_new_message
                                : R.string.rom_move_no_new_games_message)
                        .setPositiveButton(R.string.rom_move_close, null)
                        .show();
            } else {
                showDocumentImportError(new IOException(getString(R.string.rom_move_no_games)));
            }
            return;
        }
        // Every game starts unchecked, and each time this dialog is built, including from the
        // confirmation's choose-games button, a new array is created, so earlier ticks are lost.
        boolean[] selected = new boolean[games.size()];
        String[] labels = new String[games.size()];
        for (int index = 0; index < games.size(); index++) {
            GameRecord game = games.get(index);
            // Each row reads "title · console · title id", so games that share a title can still
            // be told apart.
            labels[index] = game.getTitle()
                    + " · " + game.getConsoleSystem()
                    + " · " + game.getTitleId();
        }
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        int padding = LumenTheme.dp(this, 24);
        header.setPadding(padding, padding, padding, LumenTheme.dp(this, 8));
        TextView title = new TextView(this);
        title.setText(R.string.rom_move_choose_title);
        title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        header.addView(title);
        if (selection.alreadyPresentCount > 0) {
            TextView duplicate = new TextView(this);
            duplicate.setText(getString(R.string.rom_move_already_present,
                    selection.alreadyPresentCount));
            duplicate.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            duplicate.setPadding(0, LumenTheme.dp(this, 8), 0, 0);
            header.addView(duplicate);
        }
        if (!selection.incompleteSourceFolders.isEmpty()) {
            TextView incomplete = new TextView(this);
            // The tag lets this row be found in the view tree; tapping it opens the full list of
            // incomplete source folders.
            incomplete.setTag("rom_move_incomplete_sources");
            incomplete.setText(getString(R.string.rom_move_incomplete_summary,
                    selection.incompleteSourceFolders.size())
                    + "\n" + incompleteSourceNames(selection.incompleteSourceFolders)
                    + "\n" + getString(R.string.rom_move_incomplete_details_action));
            incomplete.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            incomplete.setTextColor(LumenTheme.MINT);
            incomplete.setPadding(0, LumenTheme.dp(this, 8), 0, 0);
            incomplete.setFocusable(true);
            incomplete.setOnClickListener(view ->
                    showIncompleteSourceInformation(selection.incompleteSourceFolders));
            header.addView(incomplete);
        }
        documentImportDialog = new AlertDialog.Builder(this)
                .setCustomTitle(header)
                .setMultiChoiceItems(labels, selected, (dialog, which, checked) -> {
                    // After each tap, the continue button is enabled only if at least one game is
                    // still checked.
                    selected[which] = checked;
                    boolean any = false;
                    for (boolean current : selected) {
                        any |= current;
                    }
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(any);
                })
                .setNegativeButton(R.string.rom_move_cancel, (dialog, which) -> {
                    cancelDocumentImport();
                    finishDocumentImport();
                })
                .setOnCancelListener(dialog -> {
                    cancelDocumentImport();
                    finishDocumentImport();
                })
                .setPositiveButton(R.string.rom_move_continue, null)
                        .show();
        // The button starts disabled because nothing is checked yet. Its click listener is
        // replaced after show() so that tapping it does not close the dialog before the next step
        // replaces it.
        documentImportDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        documentImportDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            List<GameRecord> chosen = new ArrayList<>();
            for (int index = 0; index < games.size(); index++) {
                if (selected[index]) {
                    chosen.add(games.get(index));
                }
            }
            if (!chosen.isEmpty()) {
                prepareSelectedMove(selection, chosen);
            }
        });
        // Makes the dialog the display width minus 48 dp, so it uses most of a landscape screen.
        documentImportDialog.getWindow().setLayout(
                getResources().getDisplayMetrics().widthPixels - LumenTheme.dp(this, 48),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Lists at most five ids. Line breaks and tabs become spaces, and an id longer than 60
     * characters is cut to 60 plus an ellipsis. With 7 ids, five names are shown, followed by the
     * "more" string with a count of 2.
     */
    String incompleteSourceNames(List<String> titleIds) {
        StringBuilder names = new StringBuilder();
        int visible = Math.min(5, titleIds.size());
        for (int index = 0; index < visible; index++) {
            if (index > 0) {
                names.append(", ");
            }
            String value = titleIds.get(index)
                    .replace('\n', ' ')
                    .replace('\r', ' ')
                    .replace('\t', ' ');
            if (value.length() > 60) {
                value = value.substring(0, 60) + "…";
            }
            names.append(value);
        }
        if (titleIds.size() > visible) {
            names.append("\n").append(getString(
                    R.string.rom_move_incomplete_more,
                    titleIds.size() - visible));
        }
        return names.toString();
    }

    private void showIncompleteSourceInformation(List<String> titleIds) {
        // Kept in its own field, not documentImportDialog, so it stays open when the folder flow
        // ends or replaces its own dialog.
        if (incompleteSourceDialog != null) {
            incompleteSourceDialog.dismiss();
        }
        incompleteSourceDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rom_move_incomplete_title)
                .setMessage(getString(R.string.rom_move_incomplete_summary,
                        titleIds.size())
                        + "\n" + incompleteSourceNames(titleIds)
                        + "\n\n" + getString(R.string.rom_move_incomplete_message))
                .setPositiveButton(R.string.rom_move_close, null)
                .show();
    }

    private void prepareSelectedMove(GameLibrary.PrivateMoveSelection selection,
            List<GameRecord> selectedGames) {
        // The signal from prepareDocumentImport is reused; a missing or cancelled signal means the
        // flow has already ended, so the tap is ignored.
        CancellationSignal cancellation = documentImportCancellation;
        if (cancellation == null || cancellation.isCanceled()) {
            return;
        }
        showDocumentImportProgress(getString(R.string.rom_move_checking),
                getString(R.string.rom_move_calculating));
        libraryExecutor.execute(() -> {
            try {
                GameLibrary.PrivateMovePlan plan = gameLibrary.prepareSelectedMove(
                        selection, selectedGames, cancellation);
                // The free space for imports is read in the same worker task as the plan, so the
                // confirmation compares numbers taken at the same moment.
                long available = gameLibrary.getAvailableImportBytes();
                runOnUiThread(() -> {
                    if (!documentImportIsCurrent(cancellation)) {
                        completeDocumentImportFailure(cancellation,
                                new OperationCanceledException());
                        return;
                    }
                    showSelectedMoveConfirmation(selection, plan, selectedGames.size(), available);
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> completeDocumentImportFailure(cancellation, exception));
            }
        });
    }

    private void showSelectedMoveConfirmation(
            GameLibrary.PrivateMoveSelection selection,
            GameLibrary.PrivateMovePlan plan,
            int gameCount,
            long availableImportBytes) {
        // The confirmation calls moveSelectedGames with the plan and the two checkbox values when
        // the user confirms.
        showPrivateTransferConfirmation(selection, gameCount, plan.getFileCount(),
                plan.getTotalBytes(), plan.getLargestFileBytes(), plan.hasUnknownSizes(),
                availableImportBytes, (verify, deleteSources) -> moveSelectedGames(
                        plan, verify, deleteSources));
    }

    /**
     * Builds the dialog, stores it in documentImportDialog and returns it. Both checkboxes start
     * unchecked, so by default the games are copied without verification.
     */
    AlertDialog showPrivateTransferConfirmation(
            GameLibrary.PrivateMoveSelection selection,
            int gameCount,
            int fileCount,
            long totalBytes,
            long largestFileBytes,
            boolean unknownSizes,
            long availableImportBytes,
            PrivateTransferAction action) {
        dismissDocumentImportDialog();
        ScrollView scroller = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = LumenTheme.dp(this, 24);
        content.setPadding(padding, LumenTheme.dp(this, 8), padding,
                LumenTheme.dp(this, 8));
        scroller.addView(content);
        TextView description = new TextView(this);
        description.setText(getString(R.string.rom_move_confirmation_summary,
                gameCount, fileCount,
                Formatter.formatFileSize(this, totalBytes))
                + "\n\n" + getString(R.string.rom_move_confirmation_body));
        description.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        content.addView(description);
        CheckBox deleteSources = new CheckBox(this);
        // The tags let the checkboxes and the space summary be found in the dialog's view tree.
        deleteSources.setTag("rom_move_delete_sources");
        deleteSources.setText(R.string.rom_move_delete_sources);
        deleteSources.setChecked(false);
        content.addView(deleteSources);
        TextView removalDescription = new TextView(this);
        removalDescription.setText(R.string.rom_move_delete_sources_details);
        removalDescription.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        content.addView(removalDescription);
        CheckBox verify = new CheckBox(this);
        verify.setTag("rom_move_verify");
        verify.setText(R.string.rom_move_verify);
        verify.setChecked(false);
        content.addView(verify);
        TextView verificationDescription = new TextView(this);
        verificationDescription.setText(R.string.rom_move_verify_details);
        verificationDescription.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        content.addView(verificationDescription);
        TextView spaceSummary = new TextView(this);
        spaceSummary.setTag("rom_move_space_summary");
        spaceSummary.setPadding(0, LumenTheme.dp(this, 16), 0, LumenTheme.dp(this, 8));
        spaceSummary.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        content.addView(spaceSummary);
        if (selection.alreadyPresentCount > 0) {
            TextView alreadyPresent = new TextView(this);
            alreadyPresent.setText(getString(R.string.rom_move_already_present,
                    selection.alreadyPresentCount));
            alreadyPresent.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            content.addView(alreadyPresent);
        }
        AlertDialog confirmation = new AlertDialog.Builder(this)
                .setTitle(R.string.rom_move_confirm_title)
                .setView(scroller)
                .setNegativeButton(R.string.rom_move_cancel, (dialog, which) -> {
                    cancelDocumentImport();
                    finishDocumentImport();
                })
                .setNeutralButton(R.string.rom_move_choose_games,
                        (dialog, which) -> showGameMoveSelection(selection))
                .setPositiveButton(R.string.rom_move_action,
                        (dialog, which) -> action.run(verify.isChecked(),
                                deleteSources.isChecked()))
                .setOnCancelListener(dialog -> {
                    cancelDocumentImport();
                    finishDocumentImport();
                })
                .show();
        documentImportDialog = confirmation;
        Runnable updateSpace = () -> {
            // When sources are deleted, only the largest file has to fit, since requiredSource is
            // largestFileBytes; when copying, the full total must fit. For example, total 10 GiB
            // with a largest file of 4 GiB needs 4 GiB + 64 MiB if deleting and 10 GiB + 64 MiB if
            // copying.
            long requiredSource = deleteSources.isChecked()
                    ? largestFileBytes
                    : totalBytes;
            // 64 MiB of headroom on top of the data to be written, saturating at Long.MAX_VALUE.
            long margin = 64L * 1024L * 1024L;
            long requiredInternal = requiredSource > Long.MAX_VALUE - margin
                    ? Long.MAX_VALUE
                    : requiredSource + margin;
            boolean enoughInternal = availableImportBytes >= requiredInternal;
            String internal = Formatter.formatFileSize(this, requiredInternal);
            // With unknown sizes, the requirement is shown as "at least" the computed figure,
            // since the real total may be higher.
            if (unknownSizes) {
                internal = getString(R.string.rom_move_at_least, internal);
            }
            String message = getString(deleteSources.isChecked()
                            ? R.string.rom_move_space_progressive
                            : R.string.rom_move_space_copy,
                    internal,
                    Formatter.formatFileSize(this, availableImportBytes));
            if (deleteSources.isChecked()) {
                message += "\n" + getString(R.string.rom_move_other_storage);
            }
            if (unknownSizes) {
                message += "\n" + getString(R.string.rom_move_unknown_sizes);
            }
            if (!enoughInternal) {
                message += "\n\n" + getString(R.string.rom_move_not_enough_space);
            }
            spaceSummary.setText(message);
            // The positive label changes between move and copy to match the delete choice, and the
            // button is disabled whenever the free space is below the requirement.
            confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setText(
                    deleteSources.isChecked()
                            ? R.string.rom_move_action
                            : R.string.rom_move_copy_action);
            confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enoughInternal);
        };
        // Only the delete checkbox changes the requirement, so only it triggers a recompute; the
        // first run fills the summary before the dialog is first drawn.
        deleteSources.setOnCheckedChangeListener((button, checked) -> updateSpace.run());
        updateSpace.run();
        confirmation.getWindow().setLayout(
                getResources().getDisplayMetrics().widthPixels - LumenTheme.dp(this, 48),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return confirmation;
    }

    @FunctionalInterface
    interface PrivateTransferAction {
        /**
         * Receives the state of the verify and delete checkboxes at the moment the user confirms.
         */
        void run(boolean verify, boolean deleteSources);
    }

    private void moveSelectedGames(
            GameLibrary.PrivateMovePlan plan, boolean verifyImportedFiles,
            boolean deleteSources) {
        CancellationSignal cancellation = documentImportCancellation;
        // A missing or cancelled signal means the flow was stopped while the confirmation was
        // open, so it is simply ended.
        if (cancellation == null || cancellation.isCanceled()) {
            finishDocumentImport();
            return;
        }
        // Checked again here because a game may have been started while the confirmation dialog
        // was open.
        if (!requireIdleRuntime("moving the selected games")) {
            cancelDocumentImport();
            finishDocumentImport();
            return;
        }
        // The progress dialog offers permanent cancellation, so stopping from it sets
        // permanentCancellationRequested, and a resulting pending move opens the cancellation
        // confirmation.
        showDocumentImportProgress(getString(R.string.rom_move_progress_title),
                getString(R.string.rom_move_preparing), true);
        TransferProgressUi progress = createTransferProgress(cancellation);
        // The screen stays on for the whole copy; finishDocumentImport clears this flag again.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        libraryExecutor.execute(() -> {
            try {
                GameLibrary.FolderMoveResult outcome = gameLibrary.moveSelectedGamesToPrivate(
                        plan, verifyImportedFiles, deleteSources, progress);
                // Closing the progress coalescer first keeps a queued render from overwriting the
                // completion dialog.
                progress.close();
                GameLibrary.LibrarySnapshot content = outcome.snapshot;
                List<GameRecord> games = withBundledBenchmark(content.getGames());
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || documentImportCancellation != cancellation) {
                        return;
                    }
                    // Read before finishDocumentImport, which resets
                    // permanentCancellationRequested to false.
                    boolean permanent = permanentCancellationRequested;
                    finishDocumentImport();
                    unavailableLibraryExplained = false;
                    updateDashboardStorage(content.getRoot());
                    dashboard.setGames(games);
                    // A warning means part of the move is still pending, so the dashboard shows
                    // the pending state and the pending dialog opens instead of the completion
                    // message.
                    dashboard.setPendingRomMove(outcome.warning != null);
                    if (outcome.warning != null) {
                        showPendingMove(outcome.warning, permanent);
                    } else {
                        showTransferCompletion(deleteSources
                                ? TransferCompletion.MOVED
                                : TransferCompletion.COPIED);
                    }
                });
            } catch (IOException | RuntimeException exception) {
                postPrivateTransferFailure(cancellation, exception, progress);
            }
        });
    }

    private TransferProgressUi createTransferProgress(CancellationSignal cancellation) {
        // Renders are dropped when the generation has changed, the operation is no longer current,
        // or no folder-flow dialog is showing. This keeps a late render from overwriting another
        // dialog.
        long generation = libraryUiGeneration;
        // Rendering is posted to the main looper, so the copy thread never touches views itself.
        Handler handler = new Handler(Looper.getMainLooper());
        return activeTransferProgress = new TransferProgressUi(
                (task, delayMillis) -> handler.postDelayed(task, delayMillis),
                SystemClock::uptimeMillis,
                snapshot -> {
                    if (generation != libraryUiGeneration
                            || !documentImportIsCurrent(cancellation)
                            || documentImportDialog == null) {
                        return;
                    }
                    // The finalizing message carries no byte counts; verifying and copying show
                    // "bytes of total", formatted by Formatter.formatFileSize.
                    if (snapshot.phase == ProgressiveRomMover.Phase.FINALIZING) {
                        documentImportDialog.setMessage(
                                getString(R.string.rom_move_finalizing_message));
                    } else {
                        documentImportDialog.setMessage(getString(
                                snapshot.phase == ProgressiveRomMover.Phase.VERIFYING
                                        ? R.string.rom_move_verifying_message
                                        : R.string.rom_move_progress_message,
                                Formatter.formatFileSize(this, snapshot.bytes),
                                Formatter.formatFileSize(this, snapshot.total)));
                    }
                });
    }

    /**
     * Chooses the wording of the completion dialog: COPIED kept the sources, MOVED deleted them,
     * and RESUMED finished a pending transfer.
     */
    enum TransferCompletion {
        COPIED,
        MOVED,
        RESUMED
    }

    AlertDialog showTransferCompletion(TransferCompletion completion) {
        dismissDocumentImportDialog();
        int title = completion == TransferCompletion.MOVED
                ? R.string.rom_move_completed_title
                : completion == TransferCompletion.COPIED
                ? R.string.rom_copy_completed_title
                : R.string.rom_move_transfer_complete;
        int message = completion == TransferCompletion.MOVED
                ? R.string.rom_move_complete
                : completion == TransferCompletion.COPIED
                ? R.string.rom_move_copy_complete
                : R.string.rom_move_resumed_complete_message;
        documentImportDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.rom_move_close, null)
                .show();
        return documentImportDialog;
    }

    private void postPrivateTransferFailure(CancellationSignal cancellation, Exception exception) {
        postPrivateTransferFailure(cancellation, exception, null);
    }

    /**
     * Called on the worker thread from a catch block. The progress coalescer is closed first so no
     * render can race the failure dialog.
     */
    private void postPrivateTransferFailure(CancellationSignal cancellation,
            Exception exception, TransferProgressUi progress) {
        if (progress != null) {
            progress.close();
        }
        boolean pending;
        try {
            pending = gameLibrary.hasPendingDocumentMove();
        } catch (IOException | RuntimeException stateException) {
            // A failure to read the pending state is added to the original exception as
            // suppressed. If the operation was stopped, completeDocumentImportFailure then shows
            // the interrupted-move message.
            exception.addSuppressed(stateException);
            pending = false;
        }
        TransferProgressUi.Snapshot snapshot = progress == null ? null : progress.snapshot();
        // A stop by the user, or an OperationCanceledException, is logged at info level as
        // "stopped"; anything else is an error. Phase and byte counts are -1 or UNKNOWN when no
        // progress coalescer exists.
        boolean stopped = cancellation.isCanceled()
                || exception instanceof OperationCanceledException;
        String state = stopped ? "stopped" : "failed";
        String log = "LUMEN_PRIVATE_TRANSFER state=" + state
                + " phase=" + (snapshot == null ? "UNKNOWN" : snapshot.phase)
                + " bytes=" + (snapshot == null ? -1L : snapshot.bytes)
                + " total=" + (snapshot == null ? -1L : snapshot.total)
                + " pending=" + pending;
        if (stopped) {
            Log.i(TAG, log, exception);
        } else {
            Log.e(TAG, log, exception);
        }
        boolean hasPendingMove = pending;
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || documentImportCancellation != cancellation) {
                return;
            }
            // If the transfer left a pending receipt, the user gets the pending dialog with the
            // failure text, and permanent cancellation is offered again when it was asked for.
            // Without a receipt it is treated as an ordinary import failure.
            if (hasPendingMove) {
                boolean permanent = permanentCancellationRequested;
                finishDocumentImport();
                dashboard.setPendingRomMove(true);
                showPendingMove(exception.getMessage(), permanent);
                reloadLibrary();
            } else {
                completeDocumentImportFailure(cancellation, exception);
            }
        });
    }

    private void showPendingMove(String warning) {
        showPendingMove(warning, false);
    }

    private void showPendingMove(String warning, boolean requestCancellation) {
        if (isFinishing() || isDestroyed() || romStorageOperationInProgress) {
            return;
        }
        // A cancellation request is remembered even when this call returns early, so the query
        // already in flight will act on it.
        pendingDialogCancellationRequested |= requestCancellation;
        if (pendingDialogQueryInFlight) {
            return;
        }
        pendingDialogQueryInFlight = true;
        long generation = libraryUiGeneration;
        libraryExecutor.execute(() -> {
            boolean pending = false;
            boolean canCancelPendingTransfer = false;
            boolean transferCancellation = false;
            try {
                // All three facts are read in one worker task; on error they stay false, which the
                // UI treats as no pending move.
                pending = gameLibrary.hasPendingDocumentMove();
                if (pending) {
                    canCancelPendingTransfer = gameLibrary.canCancelPendingTransfer();
                    transferCancellation = gameLibrary.isPendingTransferCancellation();
                }
            } catch (IOException | RuntimeException exception) {
                Log.w(TAG, "LUMEN_DOCUMENT_MOVE state=pending-options-unavailable", exception);
            }
            boolean stillPending = pending;
            boolean cancellationAvailable = canCancelPendingTransfer;
            boolean cancellationInProgress = transferCancellation;
            runOnUiThread(() -> {
                // If the generation changed, the result is dropped here;
                // invalidateLibraryUiCallbacks has already cleared pendingDialogQueryInFlight in
                // that case.
                if (isFinishing() || isDestroyed() || generation != libraryUiGeneration) {
                    return;
                }
                pendingDialogQueryInFlight = false;
                if (romStorageOperationInProgress) {
                    return;
                }
                boolean shouldRequestCancellation = pendingDialogCancellationRequested;
                pendingDialogCancellationRequested = false;
                // A move that is no longer pending resets the explanation flag and clears the
                // dashboard indicator without showing a dialog.
                if (!stillPending) {
                    pendingMoveExplained = false;
                    dashboard.setPendingRomMove(false);
                    return;
                }
                pendingMoveExplained = true;
                // A remembered cancellation request goes straight to the permanent-cancellation
                // confirmation, but only when cancelling is possible and not already under way.
                if (shouldRequestCancellation && cancellationAvailable
                        && !cancellationInProgress) {
                    showPermanentTransferCancellationConfirmation(
                            this::cancelPendingPrivateTransfer);
                    return;
                }
                showPendingTransferDialog(warning, cancellationAvailable,
                        cancellationInProgress);
            });
        });
    }

    /**
     * Has three forms: a cancellation already in progress offers to continue it; otherwise the
     * dialog offers resume, plus a permanent-cancel button when canCancel is true. "Later" just
     * closes the dialog.
     */
    AlertDialog showPendingTransferDialog(String warning, boolean canCancel,
            boolean cancellationInProgress) {
        dismissDocumentImportDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(cancellationInProgress
                        ? R.string.rom_move_cancelling_title
                        : R.string.rom_move_pending_title)
                .setMessage((warning == null ? "" : warning + "\n\n")
                        + getString(cancellationInProgress
                        ? R.string.rom_move_cancellation_pending_message
                        : canCancel
                        ? R.string.rom_move_pending_private_message
                        : R.string.rom_move_pending_message))
                .setNegativeButton(R.string.rom_move_later, null);
        if (cancellationInProgress) {
            builder.setPositiveButton(R.string.rom_move_cancel_permanently,
                    (dialog, which) -> cancelPendingPrivateTransfer());
        } else {
            builder.setPositiveButton(R.string.rom_move_resume,
                    (dialog, which) -> resumeDocumentMove());
            if (canCancel) {
                builder.setNeutralButton(R.string.rom_move_cancel_permanently,
                        (dialog, which) ->
                                showPermanentTransferCancellationConfirmation(
                                        this::cancelPendingPrivateTransfer));
            }
        }
        documentImportDialog = builder.show();
        return documentImportDialog;
    }

    /**
     * Asks for confirmation before running confirmedAction; "keep transfer" only closes the
     * dialog.
     */
    AlertDialog showPermanentTransferCancellationConfirmation(Runnable confirmedAction) {
        dismissDocumentImportDialog();
        documentImportDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rom_move_cancel_permanently)
                .setMessage(R.string.rom_move_cancel_permanently_message)
                .setNegativeButton(R.string.rom_move_keep_transfer, null)
                .setPositiveButton(R.string.rom_move_cancel_permanently,
                        (dialog, which) -> confirmedAction.run())
                .show();
        return documentImportDialog;
    }

    private void cancelPendingPrivateTransfer() {
        if (libraryMutationInProgress() || !requireIdleRuntime("cancelling the ROM transfer")) {
            return;
        }
        setDocumentImportBusy(true);
        // A new signal makes this cancellation the current operation, so results from an older
        // transfer are ignored.
        CancellationSignal cancellation = new CancellationSignal();
        documentImportCancellation = cancellation;
        // This progress dialog cannot be dismissed, so the user cannot leave a permanent
        // cancellation half done.
        showTransferCancellationProgress();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        libraryExecutor.execute(() -> {
            try {
                gameLibrary.cancelPendingTransfer(cancellation);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || documentImportCancellation != cancellation) {
                        return;
                    }
                    finishDocumentImport();
                    pendingMoveExplained = false;
                    dashboard.setPendingRomMove(false);
                    Toast.makeText(this, R.string.rom_move_cancelled_permanently,
                            Toast.LENGTH_LONG).show();
                    // A rescan follows so the dashboard shows the library as it is after the
                    // cancellation.
                    reloadLibrary();
                });
            } catch (IOException | RuntimeException exception) {
                postPrivateTransferFailure(cancellation, exception);
            }
        });
    }

    private void showTransferCancellationProgress() {
        dismissDocumentImportDialog();
        documentImportDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rom_move_cancelling_title)
                .setMessage(R.string.rom_move_cancelling_message)
                .setCancelable(false)
                .show();
    }

    private void resumeDocumentMove() {
        if (libraryMutationInProgress() || !requireIdleRuntime("finishing the ROM move")) {
            return;
        }
        setDocumentImportBusy(true);
        CancellationSignal cancellation = new CancellationSignal();
        documentImportCancellation = cancellation;
        showDocumentImportProgress(getString(R.string.rom_move_progress_title),
                getString(R.string.rom_move_resuming));
        TransferProgressUi progress = createTransferProgress(cancellation);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        libraryExecutor.execute(() -> {
            try {
                // The receipt decides the mode: if it records a permanent cancellation, the
                // progress dialog is replaced by the cancellation one and no byte progress is
                // passed on.
                boolean permanentCancellation = gameLibrary.isPendingTransferCancellation();
                boolean permanentCancellationAvailable =
                        gameLibrary.canCancelPendingTransfer();
                runOnUiThread(() -> {
                    // The dialog is only swapped when this resume is still current; the worker
                    // continues either way and reports through the identity checks below.
                    if (!documentImportIsCurrent(cancellation)) {
                        return;
                    }
                    if (permanentCancellation) {
                        showTransferCancellationProgress();
                    } else {
                        showDocumentImportProgress(getString(R.string.rom_move_progress_title),
                                getString(R.string.rom_move_resuming),
                                permanentCancellationAvailable);
                    }
                });
                String warning = gameLibrary.finishPendingDocumentMove(cancellation,
                        permanentCancellation ? null : progress);
                progress.close();
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()
                            || documentImportCancellation != cancellation) {
                        return;
                    }
                    // Read before finishDocumentImport resets it, so a stop that left the move
                    // pending can still lead to the cancellation confirmation.
                    boolean permanent = permanentCancellationRequested;
                    finishDocumentImport();
                    dashboard.setPendingRomMove(warning != null);
                    if (warning != null) {
                        showPendingMove(warning, permanent);
                    } else if (permanentCancellation) {
                        Toast.makeText(this, R.string.rom_move_cancelled_permanently,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        showTransferCompletion(TransferCompletion.RESUMED);
                    }
                    reloadLibrary();
                });
            } catch (IOException | RuntimeException exception) {
                postPrivateTransferFailure(cancellation, exception, progress);
            }
        });
    }

    private void showDocumentImportProgress(String title, String message) {
        showDocumentImportProgress(title, message, false);
    }

    /**
     * A progress dialog that cannot be dismissed by touching outside it; back or the negative
     * button only ask the operation to stop. It closes when the operation reports back.
     */
    private void showDocumentImportProgress(
            String title, String message, boolean allowPermanentCancellation) {
        dismissDocumentImportDialog();
        documentImportDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(allowPermanentCancellation
                        ? R.string.rom_move_cancel_permanently
                        : R.string.rom_move_cancel,
                        null)
                .setOnCancelListener(dialog ->
                        requestDocumentImportStop(allowPermanentCancellation))
                .create();
        documentImportDialog.setCanceledOnTouchOutside(false);
        documentImportDialog.show();
        // The negative listener is replaced after show() so tapping does not close the dialog; the
        // message changes to "stopping" and the button is disabled to prevent a second request.
        documentImportDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(button -> {
            requestDocumentImportStop(allowPermanentCancellation);
            if (documentImportDialog != null) {
                documentImportDialog.setMessage(getString(R.string.rom_move_stopping));
                documentImportDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            }
        });
    }

    private void requestDocumentImportStop(boolean permanentCancellation) {
        // The last stop request decides whether the stop counts as permanent.
        permanentCancellationRequested = permanentCancellation;
        cancelDocumentImport();
    }

    /**
     * Current means the activity is alive, this signal is still the stored one, and it has not
     * been cancelled.
     */
    private boolean documentImportIsCurrent(CancellationSignal cancellation) {
        return !isFinishing() && !isDestroyed()
                && documentImportCancellation == cancellation && !cancellation.isCanceled();
    }

    private void completeDocumentImportFailure(CancellationSignal cancellation, Exception exception) {
        if (isFinishing() || isDestroyed() || documentImportCancellation != cancellation) {
            return;
        }
        // A stop ends the flow without an error. Suppressed exceptions mean cleanup after the stop
        // did not fully succeed, so the dashboard shows the interrupted-move message.
        if (cancellation.isCanceled()
                || exception instanceof OperationCanceledException) {
            finishDocumentImport();
            if (exception.getSuppressed().length > 0) {
                Log.w(TAG, "LUMEN_DOCUMENT_MOVE state=rollback-incomplete", exception);
                dashboard.showRomSelectionError(
                        getString(R.string.rom_move_interrupted_message));
            }
        } else {
            showDocumentImportError(exception);
        }
    }

    private void showDocumentImportError(Exception exception) {
        Log.e(TAG, "LUMEN_DOCUMENT_LIBRARY_IMPORT state=failed", exception);
        // Signals cancellation before finishing, so a worker still running for this operation
        // stops too.
        cancelDocumentImport();
        finishDocumentImport();
        if (!isFinishing() && !isDestroyed()) {
            dashboard.showRomSelectionError(
                    exception.getMessage() == null
                            ? "The library folder could not be changed. The previous selection stays active."
                            : exception.getMessage());
        }
    }

    private void cancelDocumentImport() {
        // Only signals the worker; the field stays set until finishDocumentImport, which lets the
        // stopped worker's final callback still match by identity.
        if (documentImportCancellation != null) {
            documentImportCancellation.cancel();
        }
    }

    private void dismissDocumentImportDialog() {
        if (documentImportDialog != null) {
            documentImportDialog.dismiss();
            documentImportDialog = null;
        }
    }

    private void finishDocumentImport() {
        // The generation is bumped first, so callbacks queued for the ending operation are dropped
        // before any state is reset.
        invalidateLibraryUiCallbacks();
        if (activeTransferProgress != null) {
            activeTransferProgress.close();
            activeTransferProgress = null;
        }
        getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dismissDocumentImportDialog();
        documentPickerPending = false;
        directAccessRequested = false;
        directAccessPending = false;
        directPickerPending = false;
        // Clearing the signal makes every identity check against the finished operation fail from
        // now on.
        documentImportCancellation = null;
        permanentCancellationRequested = false;
        setDocumentImportBusy(false);
    }

    private void setDocumentImportBusy(boolean busy) {
        // Only the change from idle to busy invalidates callbacks. Repeated busy calls during one
        // flow, such as from chooseRomRoot and then openDirectFolderPicker, do not bump the
        // generation again.
        if (busy && !romStorageOperationInProgress) {
            invalidateLibraryUiCallbacks();
        }
        romStorageOperationInProgress = busy;
        // Null during the first part of onCreate, before the dashboard has been built.
        if (dashboard != null) {
            dashboard.setLibraryOperationInProgress(busy);
            dashboard.setRomSelectionInProgress(busy);
        }
    }

    private void invalidateLibraryUiCallbacks() {
        libraryUiGeneration++;
        pendingDialogQueryInFlight = false;
        pendingDialogCancellationRequested = false;
        pendingMoveExplained = false;
    }

    private void updateDashboardStorage(GameLibrary.RomRootInfo root) {
        dashboard.setRomStorage(root.getLocation(), root.getLabel(), root.isAppOwned());
    }

    /**
     * These overloads fill in defaults one at a time: no task restart, no JIT symbols, no
     * performance profile, the saved CPU translator and no extra selector source.
     */
    private void startRuntimeActivity(GameRecord game, boolean diagnostics,
                                      boolean compatibilityExperiments,
                                      boolean allowPs5UpstreamImportFallback) {
        startRuntimeActivity(game, diagnostics, compatibilityExperiments,
                allowPs5UpstreamImportFallback, false);
    }

    private void startRuntimeActivity(GameRecord game, boolean diagnostics,
                                      boolean compatibilityExperiments,
                                      boolean allowPs5UpstreamImportFallback,
                                      boolean restartTask) {
        startRuntimeActivity(game, diagnostics, compatibilityExperiments,
                allowPs5UpstreamImportFallback, restartTask, false);
    }

    private void startRuntimeActivity(GameRecord game, boolean diagnostics,
                                      boolean compatibilityExperiments,
                                      boolean allowPs5UpstreamImportFallback,
                                      boolean restartTask,
                                      boolean enableFexJitSymbols) {
        startRuntimeActivity(game, diagnostics, compatibilityExperiments,
                allowPs5UpstreamImportFallback, restartTask, enableFexJitSymbols, null);
    }

    private void startRuntimeActivity(GameRecord game, boolean diagnostics,
                                      boolean compatibilityExperiments,
                                      boolean allowPs5UpstreamImportFallback,
                                      boolean restartTask,
                                      boolean enableFexJitSymbols,
                                      Boolean useGuestPerformanceProfile) {
        startRuntimeActivity(game, diagnostics, compatibilityExperiments,
                allowPs5UpstreamImportFallback, restartTask, enableFexJitSymbols,
                useGuestPerformanceProfile,
                CpuTranslatorSettings.selected(this), null);
    }

    private void startRuntimeActivity(GameRecord game, boolean diagnostics,
                                      boolean compatibilityExperiments,
                                      boolean allowPs5UpstreamImportFallback,
                                      boolean restartTask,
                                      boolean enableFexJitSymbols,
                                      Boolean useGuestPerformanceProfile,
                                      String cpuTranslatorId,
                                      Intent diagnosticSelectorSource) {
        // Checked again because a harness launch reaches here after a background lookup, during
        // which a storage operation may have started.
        if (libraryMutationInProgress()) {
            return;
        }
        CpuTranslator.validate(cpuTranslatorId);
        // A game that fails RuntimeSupport validation is logged and, while the activity still
        // exists, explained in a dialog; nothing is started.
        if (!RuntimeSupport.isGameLaunchSupported(game)) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=invalid-game");
            if (!isDestroyed()) {
                new AlertDialog.Builder(this)
                        .setTitle("Game unavailable")
                        .setMessage("The selected game could not be validated.")
                        .setPositiveButton("Close", null)
                        .show();
            }
            return;
        }
        boolean ps5Game = game.getConsoleSystem() == GameRecord.ConsoleSystem.PS5;
        // A lumen.ps5FramePipelineTrace extra on this activity's intent that is not a Boolean
        // aborts a PS5 launch; the launch intent itself always carries false for this extra.
        if (ps5Game && getIntent().hasExtra("lumen.ps5FramePipelineTrace")) {
            Object requested = getIntent().getExtras().get("lumen.ps5FramePipelineTrace");
            if (!(requested instanceof Boolean)) {
                Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL"
                        + " java=invalid-ps5-frame-trace-selector");
                return;
            }
        }
        // When the activity is being recreated, the launch uses the application context and
        // FLAG_ACTIVITY_NEW_TASK, so the start does not depend on this instance.
        Context launchContext = restartTask ? getApplicationContext() : this;
        Intent launch = new Intent(launchContext,
                ps5Game ? Ps5RuntimeActivity.class : RuntimeActivity.class);
        RuntimeDisplaySettings.addToLaunchIntent(this, launch);
        try {
            // The flag !ps5Game tells the forwarder which console family it is dealing with;
            // invalid saved PS5 settings stop the launch with an explanatory dialog.
            Ps5PerformanceSettings.forward(this, launch, !ps5Game, cpuTranslatorId);
        } catch (RuntimeException | LinkageError exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL"
                    + " java=invalid-ps5-performance-settings", exception);
            if (!isDestroyed()) {
                new AlertDialog.Builder(this)
                        .setTitle("Performance settings unavailable")
                        .setMessage("The saved PS5 performance configuration is invalid. No runtime was started.")
                        .setPositiveButton("Close", null)
                        .show();
            }
            return;
        }
        try {
            // Selectors are read from both this activity's intent and the optional source intent;
            // an invalid one is logged and stops the launch without a dialog.
            CpuTranslatorSettings.forwardFexDiagnosticSelectors(getIntent(),
                    diagnosticSelectorSource, launch, !ps5Game, cpuTranslatorId);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL"
                    + " java=invalid-fex-diagnostic-selector", exception);
            return;
        }
        try {
            Ps4CompatibilitySettings.forward(
                    this, diagnosticSelectorSource, launch, !ps5Game);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL"
                    + " java=invalid-ps4-compatibility", exception);
            return;
        }
        if (ps5Game) {
            // PS5 audio timing and image snapshot selectors are always sent switched off.
            for (String name : new String[] {
                    "lumen.ps5AudioTimingTrace", "lumen.ps5ImagePublicationSnapshot"}) {
                launch.putExtra(name, false);
            }
        }
        File gameDirectory = game.getGameDirectory();
        // The ROM root is always the game directory's parent; a directory without a parent cannot
        // be launched.
        File romRoot = gameDirectory.getParentFile();
        if (romRoot == null) {
            Log.e(TAG, "LUMEN_ANDROID_RUNTIME_LAUNCH_V1 FAIL java=missing-rom-root");
            return;
        }
        launch.putExtra(GAME_ID_EXTRA, game.getTitleId());
        launch.putExtra(CpuTranslator.INTENT_EXTRA, cpuTranslatorId);
        launch.putExtra(ROM_ROOT_EXTRA, romRoot.getAbsolutePath());
        launch.putExtra(GAME_DIRECTORY_EXTRA, gameDirectory.getAbsolutePath());
        // Compatibility experiments replace the game's own profile with KNOWN_SYSTEM.
        GameRecord.LaunchProfile profile = compatibilityExperiments
                ? GameRecord.LaunchProfile.KNOWN_SYSTEM : game.getLaunchProfile();
        launch.putExtra(PROFILE_EXTRA, profile.getIntentValue());
        // These three extras are written as false no matter what the diagnostics and
        // enableFexJitSymbols arguments are.
        launch.putExtra(RUNTIME_DIAGNOSTICS_EXTRA, false);
        launch.putExtra(FEX_JIT_SYMBOLS_EXTRA, false);
        // Compatibility experiments are sent only for PS4 games and the upstream import fallback
        // only for PS5, so each runtime only sees flags that apply to it.
        launch.putExtra(COMPATIBILITY_EXPERIMENTS_EXTRA, !ps5Game && compatibilityExperiments);
        launch.putExtra(PS5_UPSTREAM_IMPORT_FALLBACK_EXTRA,
                ps5Game && allowPs5UpstreamImportFallback);
        launch.putExtra("lumen.ps5FramePipelineTrace", false);
        if (restartTask) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only the PS4 runtime gets a failure receiver, so only PS4 failures produce the recovery
        // dialog in onActivityResult.
        if (!ps5Game) {
            addPs4FailureReceiver(launch);
        }
        launchContext.startActivity(launch);
    }

    void addPs4FailureReceiver(Intent launch) {
        // createPendingResult delivers the reply to onActivityResult under REQUEST_PS4_FAILURE.
        // ONE_SHOT allows only one reply, CANCEL_CURRENT replaces the receiver from an earlier
        // launch, and MUTABLE lets the runtime fill in the message and GPU extras.
        Intent reply = new Intent().setPackage(getPackageName());
        launch.putExtra(RuntimeActivity.FAILURE_RECEIVER,
                createPendingResult(REQUEST_PS4_FAILURE, reply,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                                | PendingIntent.FLAG_MUTABLE));
    }

    /**
     * Coalesces transfer progress updates and renders them at most once every 200 ms.
     */
    static final class TransferProgressUi implements DocumentRomStorage.ProgressListener {
        @FunctionalInterface
        interface Scheduler {
            /**
             * In createTransferProgress this wraps a main-looper Handler, so render runs on the UI
             * thread.
             */
            void post(Runnable action, long delayMillis);
        }

        /**
         * An immutable copy of the counters, passed to the renderer and to failure logging.
         */
        static final class Snapshot {
            final long bytes;
            final long total;
            final ProgressiveRomMover.Phase phase;

            Snapshot(long bytes, long total, ProgressiveRomMover.Phase phase) {
                this.bytes = bytes;
                this.total = total;
                this.phase = phase;
            }
        }

        /**
         * The uptime before which no render may run; it starts at 0, so the first update renders
         * at once.
         */
        private long nextRender;
        private long bytes;
        private long total;
        /**
         * Counts as copying until the mover reports another phase.
         */
        private ProgressiveRomMover.Phase phase = ProgressiveRomMover.Phase.COPYING;
        /**
         * True while a render is posted and has not yet run; updates that arrive meanwhile only
         * overwrite the counters.
         */
        private boolean queued;
        private boolean closed;
        private final Scheduler scheduler;
        private final LongSupplier clock;
        private final Consumer<Snapshot> renderer;

        TransferProgressUi(
                Scheduler scheduler,
                LongSupplier clock,
                Consumer<Snapshot> renderer) {
            this.scheduler = scheduler;
            this.clock = clock;
            this.renderer = renderer;
        }

        @Override
        public synchronized void onProgress(long copiedBytes, long totalBytes) {
            if (closed) {
                return;
            }
            bytes = copiedBytes;
            total = totalBytes;
            schedule();
        }

        @Override
        public synchronized void onPhase(ProgressiveRomMover.Phase transferPhase) {
            if (closed) {
                return;
            }
            phase = transferPhase;
            schedule();
        }

        synchronized Snapshot snapshot() {
            return new Snapshot(bytes, total, phase);
        }

        synchronized void close() {
            // Renders already posted still run but see closed and return, so nothing is drawn
            // after close.
            closed = true;
        }

        /**
         * Always called while holding the lock. The delay is max(0, nextRender - now). For
         * example, a render at 1000 sets nextRender to 1200; an update at 1050 posts with a 150 ms
         * delay, and updates before then are merged into that one.
         */
        private void schedule() {
            if (queued) {
                return;
            }
            queued = true;
            scheduler.post(this::render,
                    Math.max(0L, nextRender - clock.getAsLong()));
        }

        private void render() {
            final Snapshot snapshot;
            // queued is cleared inside the lock so that an update arriving during rendering can
            // post the next render.
            synchronized (this) {
                queued = false;
                if (closed) {
                    return;
                }
                nextRender = clock.getAsLong() + 200L;
                snapshot = snapshot();
            }
            // The renderer runs outside the lock, so the transfer thread calling onProgress never
            // waits for UI work.
            renderer.accept(snapshot);
        }
    }

    /**
     * These methods return marker strings from the lumen_android_dashboard library; they are only
     * called after loadNativeLibrary has succeeded.
     */
    private static native String nativeRunSmoke();

    private static native String nativePreflightGame(String gameDirectory);

    private static native String nativeRuntimePreflight(String gameDirectory, String dataDirectory);

    private static native String nativePs5RuntimeStatus();

    private static native String nativeFexCoreRuntimeStatus();

}
