/*
 * Presents a saved-games dialog that lists save sets and drives their export, import and deletion
 * through GameSaveManager. All file work goes through run, which shows a non-cancellable progress
 * dialog, runs the operation on one background thread, and hands the result to a UI-thread
 * callback; failures go to an error dialog instead. Export and import first open a document
 * picker, and the answer comes back through onActivityResult, which the host activity must
 * forward. The chosen set or the parsed import plan is held in pendingExport or pendingImport
 * while the picker or confirmation is open. The busy flag and a process-wide task counter stop a
 * second operation from starting, and close tears everything down.
 */
package it.telderex.lumenemu.spike;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Saved-game export, import and deletion dialogs, run on a single background worker. */
final class GameSaveUi implements AutoCloseable {
    /**
     * Request codes for the document picker; onActivityResult uses them to tell its own results
     * apart and ignores any other code.
     */
    private static final int EXPORT_REQUEST = 21_313;
    private static final int IMPORT_REQUEST = 21_314;
    /**
     * Static, so it counts background operations across all instances. It is raised before a task
     * is queued and lowered once per task, so isBusy stays true while any instance's worker is
     * still running.
     */
    private static final AtomicInteger ACTIVE_TASKS = new AtomicInteger();

    private final Activity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created on the worker by show or by the import path; the export and delete paths rely on an
     * earlier show having set it.
     */
    private GameSaveManager manager;
    private AlertDialog dialog;
    private AlertDialog progress;
    /**
     * Hold the user's choice while a picker or confirmation dialog is open; pendingImport owns an
     * open plan that must be closed if it is never applied.
     */
    private GameSaveManager.SaveSet pendingExport;
    private GameSaveManager.ImportPlan pendingImport;
    /**
     * Written on the UI thread and read on the worker, hence volatile; busy blocks button clicks
     * while a picker, confirmation or task is outstanding.
     */
    private volatile boolean busy;
    private volatile boolean closed;

    GameSaveUi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Also true while another instance has a task running, because the counter is shared.
     */
    boolean isBusy() { return busy || ACTIVE_TASKS.get() > 0; }

    /**
     * Each call builds a new manager and rescans the library, so the list reflects what is on disk
     * after any export, import or delete.
     */
    void show() {
        if (closed) return;
        if (isBusy()) {
            Toast.makeText(activity, "A saved-game operation is already in progress.", Toast.LENGTH_SHORT).show();
            return;
        }
        run("Loading saved games…", () -> {
            // Refuses to touch save data while a runtime process is alive; the IOException ends up
            // in the failure dialog.
            requireRuntimeStopped();
            manager = new GameSaveManager(activity.getFilesDir().toPath());
            return manager.list(catalog());
        }, this::showPicker);
    }

    /**
     * A failing library scan becomes an empty catalog, so the save list still loads without game
     * entries.
     */
    private List<GameRecord> catalog() {
        try { return new GameLibrary(activity).scan(); }
        catch (IOException | RuntimeException ignored) { return Collections.emptyList(); }
    }

    private void showPicker(List<GameSaveManager.SaveSet> saves) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels; at density 2.0 this gives 40 px on the sides and 20 px above
        // and below.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, pad / 2);
        TextView label = new TextView(activity);
        label.setText(saves.isEmpty()
                ? "No saved games found. You can import a Lumen save archive."
                : "Select a game. All its users and save slots are included.");
        content.addView(label);
        Spinner selector = new Spinner(activity);
        ArrayAdapter<GameSaveManager.SaveSet> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, saves);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(adapter);
        // With no saves the selector, export and delete stay disabled, leaving only import.
        selector.setEnabled(!saves.isEmpty());
        content.addView(selector);

        Button export = button("Export selected saves…", content);
        Button delete = button("Delete selected saves…", content);
        Button importSaves = button("Import saves…", content);
        export.setEnabled(!saves.isEmpty());
        delete.setEnabled(!saves.isEmpty());

        export.setOnClickListener(ignored -> {
            // Guards against a second tap while a picker is already being launched.
            if (busy || selector.getSelectedItem() == null) return;
            pendingExport = (GameSaveManager.SaveSet) selector.getSelectedItem();
            dismissDialog();
            // Set before the picker opens so show refuses to reopen the list until
            // onActivityResult clears it.
            busy = true;
            openPicker(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE,
                            "Lumen-" + pendingExport.generation + "-" + pendingExport.titleId + "-saves.zip"),
                    EXPORT_REQUEST);
        });
        delete.setOnClickListener(ignored -> {
            if (busy || selector.getSelectedItem() == null) return;
            GameSaveManager.SaveSet selected = (GameSaveManager.SaveSet) selector.getSelectedItem();
            dismissDialog();
            // busy stays true while the confirmation is open. Cancel clears it and reopens the
            // list; back-press clears it without reopening.
            busy = true;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Delete saved games?")
                    .setMessage("Permanently delete all saves for " + selected + "?\n\n"
                            + summary(selected) + "\n\nThe game, caches and other games' saves are kept.")
                    .setNegativeButton("Cancel", (cancelDialog, cancelResult) -> { busy = false; show(); })
                    .setPositiveButton("Delete saves", (ignoredDialog, ignoredResult) ->
                            run("Deleting saved games…", () -> {
                                requireRuntimeStopped();
                                manager.deleteSave(selected);
                                return "Saved games deleted.";
                            }, this::finished))
                    .setOnCancelListener(ignoredCancel -> busy = false)
                    .show();
        });
        importSaves.setOnClickListener(ignored -> {
            if (busy) return;
            dismissDialog();
            busy = true;
            openPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/zip", "application/octet-stream"}),
                    IMPORT_REQUEST);
        });

        // Drops any earlier dialog so only one saved-games window is shown at a time.
        dismissDialog();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Saved games")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * The host activity must call this with every result. It returns true whenever the request
     * code is one of ours, even if the result is dropped because the instance is closed.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request != EXPORT_REQUEST && request != IMPORT_REQUEST) return false;
        if (closed) return true;
        // A cancelled picker or a missing URI clears the pending selection and busy, then returns
        // to the list.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            pendingExport = null;
            busy = false;
            show();
            return true;
        }
        Uri uri = data.getData();
        if (request == EXPORT_REQUEST) {
            GameSaveManager.SaveSet selected = pendingExport;
            pendingExport = null;
            // Without the stored selection or a manager there is nothing to export, so the user is
            // asked to select the game again.
            if (selected == null || manager == null) {
                failure(new IOException("The export was interrupted. Select the game again."));
                return true;
            }
            run("Exporting saved games…", () -> {
                requireRuntimeStopped();
                // Mode "wt" truncates the target, so an existing document is fully overwritten
                // rather than partly replaced.
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("Cannot open the selected document.");
                    manager.exportSave(selected, output);
                }
                return "Saved games exported.";
            }, this::finished);
        } else {
            run("Checking save archive…", () -> {
                requireRuntimeStopped();
                // Import can be reached without an earlier list load, so the manager is created
                // here if needed.
                if (manager == null) manager = new GameSaveManager(activity.getFilesDir().toPath());
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("Cannot open the selected archive.");
                    // prepareImport reads the stream before try-with-resources closes it. The
                    // returned plan is itself closeable and is owned by the UI from here on.
                    return manager.prepareImport(input, catalog());
                }
            }, this::confirmImport);
        }
        return true;
    }

    private void confirmImport(GameSaveManager.ImportPlan plan) {
        // The plan stays open while the dialog is shown. Whichever of confirm, cancel, back-press
        // or close happens first is responsible for closing it.
        pendingImport = plan;
        busy = true;
        String message = plan.saves + "\n\n" + summary(plan.saves)
                + "\n\n" + (plan.replacesExisting
                ? "This replaces all current saves for this game, including all users and slots."
                : "The saves will be added for this game. You can install its game files later.");
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Import saved games?")
                .setMessage(message)
                .setNegativeButton("Cancel", (cancelDialog, cancelResult) -> discardImport())
                .setPositiveButton(plan.replacesExisting ? "Replace saves" : "Import saves",
                        (ignoredDialog, ignoredResult) -> {
                            // Clearing pendingImport hands the plan to the import task, so
                            // discardImport and close will not close it a second time.
                            GameSaveManager.ImportPlan selected = plan;
                            pendingImport = null;
                            run("Importing saved games…", () -> {
                                // try-with-resources closes the plan even when the runtime check
                                // or applyImport throws.
                                try (selected) {
                                    requireRuntimeStopped();
                                    manager.applyImport(selected, selected.replacesExisting);
                                }
                                return "Saved games imported.";
                            }, this::finished);
                        })
                .setOnCancelListener(ignoredCancel -> discardImport())
                .show();
    }

    /**
     * The close goes through run, so it happens on the worker; the list is shown again afterwards.
     */
    private void discardImport() {
        GameSaveManager.ImportPlan discarded = pendingImport;
        pendingImport = null;
        run("Closing archive…", () -> {
            if (discarded != null) discarded.close();
            return "";
        }, ignored -> show());
    }

    /**
     * If no app can handle the intent, the selection is dropped and failure clears busy.
     */
    private void openPicker(Intent intent, int request) {
        try { activity.startActivityForResult(intent, request); }
        catch (RuntimeException error) {
            pendingExport = null;
            failure(new IOException("No document provider is available on this device.", error));
        }
    }

    /**
     * Runs all background work. A result reaches success on the UI thread only if the instance is
     * still open and the activity alive; otherwise a returned ImportPlan is closed instead.
     * Exceptions are shown through failure.
     */
    private <T> void run(String message, Callable<T> operation, Consumer<T> success) {
        if (closed) return;
        busy = true;
        dismissDialog();
        progress = new AlertDialog.Builder(activity)
                .setTitle("Saved games")
                .setMessage(message)
                .setCancelable(false)
                .show();
        // Raised on the UI thread before queuing, so isBusy is already true when this method
        // returns.
        ACTIVE_TASKS.incrementAndGet();
        worker.execute(() -> {
            // Records whether the counter has already been lowered, so the catch and finally
            // blocks decrement at most once per task.
            boolean posted = false;
            try {
                T result = operation.call();
                // If close ran during the operation, nothing is posted; a returned plan is closed
                // here and finally lowers the counter.
                if (closed) {
                    if (result instanceof GameSaveManager.ImportPlan plan) plan.close();
                    return;
                }
                // Lowered before posting, so when success calls show, isBusy no longer counts this
                // task.
                ACTIVE_TASKS.decrementAndGet();
                posted = true;
                activity.runOnUiThread(() -> {
                    hideProgress();
                    busy = false;
                    if (!closed && !activity.isDestroyed() && !activity.isFinishing()) success.accept(result);
                    else if (result instanceof GameSaveManager.ImportPlan plan) {
                        try { plan.close(); } catch (IOException ignored) {}
                    }
                });
            } catch (Exception error) {
                // An exception thrown after the result was posted, for example by runOnUiThread,
                // does not lower the counter twice.
                if (!posted) ACTIVE_TASKS.decrementAndGet();
                posted = true;
                activity.runOnUiThread(() -> {
                    if (!closed) failure(error);
                });
            } finally {
                if (!posted) ACTIVE_TASKS.decrementAndGet();
            }
        });
    }

    /**
     * Looks for the two runtime process names of this package among running processes. A null list
     * is treated as unknown, not as stopped, so the operation is refused.
     */
    private void requireRuntimeStopped() throws IOException {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes == null) {
            throw new IOException("Cannot verify whether a game is running. Try again after closing the game.");
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if ((activity.getPackageName() + ":runtime").equals(process.processName)
                    || (activity.getPackageName() + ":ps5runtime").equals(process.processName)) {
                throw new IOException("Close the running game before managing its saved data.");
            }
        }
    }

    /**
     * Shared completion path: shows the message and reopens the refreshed list.
     */
    private void finished(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        show();
    }

    /**
     * Clears progress and busy so the user can retry; a null exception message falls back to
     * generic text.
     */
    private void failure(Exception error) {
        hideProgress();
        busy = false;
        String message = error.getMessage();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Saved-game operation could not finish")
                .setMessage(message == null ? "Please try again." : message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * File count with locale grouping and size in MiB to two decimals; 3 files totalling 2,097,152
     * bytes give "3 files · 2.00 MiB".
     */
    private static String summary(GameSaveManager.SaveSet save) {
        return String.format(Locale.getDefault(), "%,d files · %.2f MiB",
                save.files, save.bytes / 1_048_576d);
    }

    private Button button(String text, LinearLayout parent) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        parent.addView(button);
        return button;
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Marks the instance closed first, so running tasks drop their results. A plan awaiting
     * confirmation is closed on the worker, queued behind current work, before shutdown, which
     * still lets queued tasks finish.
     */
    @Override
    public void close() {
        closed = true;
        dismissDialog();
        hideProgress();
        GameSaveManager.ImportPlan pending = pendingImport;
        pendingImport = null;
        if (pending != null) worker.execute(() -> {
            try { pending.close(); } catch (IOException ignored) {}
        });
        worker.shutdown();
    }
}
