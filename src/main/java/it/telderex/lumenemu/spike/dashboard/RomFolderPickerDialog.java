/*
 * Shows a dialog for browsing the directories under a fixed set of storage roots and picking one
 * folder below a root. Every navigation goes through showDirectory, which raises a generation
 * counter, disables the controls and lists the folder on one background thread. loadDirectory
 * checks containment, symbolic links and canonical paths both before and after listing. Results
 * are posted back to the main thread, where applyDirectory or showDirectoryError act only if the
 * generation still matches. dismiss tears down once so that late results are dropped, and the
 * completed flag lets the listener hear at most one of its two callbacks.
 */
package it.telderex.lumenemu.spike.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.telderex.lumenemu.spike.GameLibrary;
import it.telderex.lumenemu.spike.theme.LumenTheme;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A folder browser for ROM discovery.
 * <p>
 * It exposes directories only, never files outside of a mounted storage root.
 */
public final class RomFolderPickerDialog extends Dialog {
    /**
     * Caps how many entries one listing may visit, hidden files and non-directories included; the
     * 4097th entry throws an IOException, which ends up as a toast.
     */
    private static final int MAX_DIRECTORY_CHILDREN = 4096;

    /**
     * Both callbacks run on the main thread: onFolderChosen after the dialog is dismissed,
     * onCancelled from cancel before the dialog closes.
     */
    public interface Listener {
        void onFolderChosen(File directory);
        void onCancelled();
    }

    /**
     * Its size decides navigation: with more than one root, Up at a root returns to the root list;
     * with a single root, the list is never reached.
     */
    private final List<GameLibrary.StorageRoot> storageRoots;
    private final File initialDirectory;
    private final Listener listener;
    /**
     * Backs the adapter and is changed only on the main thread. Rows with a storageRoot and no
     * directory are root-list rows; rows with a directory are folders of the current location.
     */
    private final List<DirectoryEntry> entries = new ArrayList<>();
    private final DirectoryAdapter adapter = new DirectoryAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs loads one at a time in submission order. It is a daemon thread so it
     * does not hold the process open, and dismiss shuts it down.
     */
    private final ExecutorService browserExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "LumenRomFolderBrowser");
                thread.setDaemon(true);
                return thread;
            });
    private TextView location;
    private ListView directories;
    private Button upButton;
    private Button chooseButton;

    /**
     * Both are null while the root list is shown or before the first load succeeds; only
     * applyDirectory sets them to a location.
     */
    private GameLibrary.StorageRoot currentStorageRoot;
    private File currentDirectory;
    /**
     * Raised by every navigation and by dismiss; each load keeps the value it started with.
     * Example: a folder click starts load 1 and Up then starts load 2, so load 1's result arrives
     * with 1 ≠ 2 and is ignored.
     */
    private int loadGeneration;
    /**
     * Set by a choice or the first cancel, so onCancelled never follows onFolderChosen and never
     * fires twice.
     */
    private boolean completed;
    /**
     * Makes the teardown in dismiss run once, and stops navigations or posted results from
     * touching the views afterwards.
     */
    private boolean closed;

    public RomFolderPickerDialog(Context context,
                          List<GameLibrary.StorageRoot> storageRoots,
                          File initialDirectory,
                          Listener listener) {
        super(context);
        // The list is copied, so later changes to the caller's list do not reach the dialog.
        this.storageRoots =
                Collections.unmodifiableList(new ArrayList<>(storageRoots));
        this.initialDirectory = initialDirectory;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildContent());
        // Cancellation remains explicit: Back (handled by Dialog) and the
        // visible Cancel button.
        setCanceledOnTouchOutside(false);
        // Runs after buildContent because it writes to location and the buttons.
        showInitialLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Sizes the window from the display, for example 1080×2400 pixels gives 972×2112.
            window.setLayout((int) (getContext().getResources()
                            .getDisplayMetrics().widthPixels * 0.90f),
                    (int) (getContext().getResources().getDisplayMetrics()
                            .heightPixels * 0.88f));
            // A transparent window background lets the rounded corners drawn by the content root
            // show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Back and the Cancel button both arrive here. Dialog.cancel also dismisses, so the teardown
     * below still runs.
     */
    @Override
    public void cancel() {
        if (!completed) {
            completed = true;
            listener.onCancelled();
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        // Runs once and invalidates every outstanding filesystem request and
        // pending post.
        if (!closed) {
            closed = true;
            // Raising the generation makes any result already in flight fail its check. Clearing
            // this handler drops posts still queued, and shutdownNow interrupts a running listing
            // and makes later execute calls throw RejectedExecutionException.
            loadGeneration++;
            mainHandler.removeCallbacksAndMessages(null);
            browserExecutor.shutdownNow();
        }
        super.dismiss();
    }

    private View buildContent() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(LumenTheme.dp(context, 22), LumenTheme.dp(context, 20),
                LumenTheme.dp(context, 22), LumenTheme.dp(context, 18));
        root.setBackground(LumenTheme.rounded(context, LumenTheme.SURFACE, 18,
                LumenTheme.BORDER, 1));

        root.addView(text("Choose ROM folder", 24, LumenTheme.TEXT_PRIMARY,
                true));
        TextView subtitle = text("Select the folder containing your extracted "
                        + "PS4 or PS5 games. Games are used in place.", 14,
                LumenTheme.TEXT_SECONDARY, false);
        LinearLayout.LayoutParams subtitleParams =
                new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = LumenTheme.dp(context, 6);
        root.addView(subtitle, subtitleParams);

        location = text("", 13, LumenTheme.MINT, true);
        location.setTextIsSelectable(true);
        location.setMaxLines(3);
        location.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams locationParams =
                new LinearLayout.LayoutParams(-1, -2);
        locationParams.topMargin = LumenTheme.dp(context, 14);
        root.addView(location, locationParams);

        directories = new ListView(context);
        directories.setAdapter(adapter);
        directories.setDividerHeight(1);
        directories.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        directories.setContentDescription("Folders in the current location");
        // Root-list rows open their root's top directory; folder rows stay within the current
        // root.
        directories.setOnItemClickListener((parent, view, position, id) -> {
            DirectoryEntry entry = entries.get(position);
            if (entry.storageRoot != null && entry.directory == null) {
                showDirectory(entry.storageRoot,
                        entry.storageRoot.getDirectory());
            } else if (entry.directory != null) {
                showDirectory(currentStorageRoot, entry.directory);
            }
        });
        LinearLayout.LayoutParams directoryParams =
                new LinearLayout.LayoutParams(-1, 0, 1f);
        directoryParams.topMargin = LumenTheme.dp(context, 12);
        root.addView(directories, directoryParams);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = LumenTheme.dp(context, 14);
        root.addView(actions, actionsParams);

        upButton = actionButton("Up");
        upButton.setOnClickListener(view -> goUp());
        actions.addView(upButton, weightedParameters(false));

        Button cancelButton = actionButton("Cancel");
        cancelButton.setOnClickListener(view -> cancel());
        actions.addView(cancelButton, weightedParameters(true));

        chooseButton = actionButton("Use this folder");
        chooseButton.setTextColor(LumenTheme.MINT);
        chooseButton.setOnClickListener(view -> chooseCurrentDirectory());
        actions.addView(chooseButton, weightedParameters(true));
        return root;
    }

    /**
     * Picks the most specific root containing the initial directory. With roots
     * /storage/emulated/0 (3 names) and /storage/emulated/0/Games (4), a start at
     * /storage/emulated/0/Games/ps4 opens under the second. Path.startsWith compares whole names,
     * so /storage/emu does not match /storage/emulated. If the load is later rejected, the error
     * handler falls back to the root list, because no location is set yet.
     */
    private void showInitialLocation() {
        if (initialDirectory != null) {
            Path target = initialDirectory.getAbsoluteFile().toPath()
                    .normalize();
            GameLibrary.StorageRoot bestRoot = null;
            int bestNameCount = -1;
            for (GameLibrary.StorageRoot candidate : storageRoots) {
                Path candidateRoot = candidate.getDirectory().getAbsoluteFile()
                        .toPath().normalize();
                if (target.startsWith(candidateRoot)
                        && candidateRoot.getNameCount() > bestNameCount) {
                    bestRoot = candidate;
                    bestNameCount = candidateRoot.getNameCount();
                }
            }
            if (bestRoot != null) {
                showDirectory(bestRoot, target.toFile());
                return;
            }
        }
        if (storageRoots.size() == 1) {
            GameLibrary.StorageRoot root = storageRoots.get(0);
            showDirectory(root, root.getDirectory());
        } else {
            showStorageRoots();
        }
    }

    /**
     * Runs synchronously. Raising the generation discards any load still running, and Choose stays
     * disabled because the root list is not a folder.
     */
    private void showStorageRoots() {
        loadGeneration++;
        currentStorageRoot = null;
        currentDirectory = null;
        entries.clear();
        for (GameLibrary.StorageRoot root : storageRoots) {
            entries.add(new DirectoryEntry(root.getLabel(), null, root));
        }
        location.setText("Mounted storage");
        upButton.setEnabled(false);
        chooseButton.setEnabled(false);
        directories.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    private void showDirectory(GameLibrary.StorageRoot storageRoot,
                               File directory) {
        if (closed) {
            return;
        }
        // Captured so that the result can later be matched against the latest request.
        int requestGeneration = ++loadGeneration;
        location.setText(storageRoot.getLabel() + "\n"
                + "Opening " + directory.getAbsolutePath() + "…");
        // Controls stay disabled until applyDirectory or showDirectoryError re-enables them, so no
        // second request starts from a half-loaded state.
        directories.setEnabled(false);
        upButton.setEnabled(false);
        chooseButton.setEnabled(false);
        try {
        browserExecutor.execute(() -> {
            try {
                DirectoryLoad loaded = loadDirectory(storageRoot, directory);
                // Views may only be changed on the main thread, so the snapshot is handed back
                // through the main-looper handler.
                mainHandler.post(() ->
                        applyDirectory(requestGeneration, loaded));
            } catch (IOException | RuntimeException exception) {
                mainHandler.post(() ->
                        showDirectoryError(requestGeneration, exception));
            }
        });
        } catch (RejectedExecutionException exception) {
            // A concurrent dismiss/shutdown is authoritative. Do not surface
            // another UI operation on a dialog that is already being torn down.
        }
    }

    /** Performs, validates, and snapshots a directory without touching UI. */
    private static DirectoryLoad loadDirectory(
            GameLibrary.StorageRoot storageRoot, File directory)
            throws IOException {
        // Rejects the request unless every check holds: the path lies lexically under the root and
        // has no surrogate characters; every component from the root down is a real, non-link
        // directory; the root's normalized path equals its canonical path; and the requested path
        // equals its canonical path.
        Path storagePath = storageRoot.getDirectory().getAbsoluteFile().toPath()
                .normalize();
        Path requestedPath = directory.getAbsoluteFile().toPath().normalize();
        if (!requestedPath.startsWith(storagePath)
                || containsSurrogate(requestedPath.toString())
                || !isContainedRealDirectoryTree(storagePath, requestedPath)
                || !storagePath.equals(
                storageRoot.getDirectory().getCanonicalFile().toPath())
                || !requestedPath.equals(requestedPath.toFile()
                .getCanonicalFile().toPath())) {
            throw new IOException("This folder cannot be opened safely.");
        }
        List<DirectoryEntry> children =
                listDirectories(storagePath, requestedPath);
        // The containment and canonical checks are repeated after listing, so a folder swapped for
        // a link during the listing is rejected.
        if (!isContainedRealDirectoryTree(storagePath, requestedPath)
                || !requestedPath.equals(requestedPath.toFile()
                .getCanonicalFile().toPath())) {
            throw new IOException("This folder changed while it was opened.");
        }
        // The normalized path becomes currentDirectory, which keeps the later equality tests
        // against the root's absolute path consistent.
        return new DirectoryLoad(storageRoot, requestedPath.toFile(), children,
                storagePath);
    }

    /**
     * Up stays enabled at a root only when other roots exist to return to; Choose is disabled at a
     * root itself.
     */
    private void applyDirectory(int requestGeneration, DirectoryLoad loaded) {
        if (closed || requestGeneration != loadGeneration) {
            return;
        }
        currentStorageRoot = loaded.storageRoot;
        currentDirectory = loaded.directory;
        entries.clear();
        entries.addAll(loaded.children);
        location.setText(loaded.storageRoot.getLabel() + "\n"
                + loaded.directory.getAbsolutePath());
        boolean atStorageRoot =
                loaded.directory.toPath().equals(loaded.storagePath);
        upButton.setEnabled(!atStorageRoot || storageRoots.size() > 1);
        chooseButton.setEnabled(!atStorageRoot);
        directories.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * showDirectory left the controls disabled and the label reading "Opening…". Here the previous
     * location's label and buttons are restored; the stale request is ignored.
     */
    private void showDirectoryError(int requestGeneration, Exception exception) {
        if (closed || requestGeneration != loadGeneration) {
            return;
        }
        // A failed navigation must not leave the previous request's busy
        // state in place.  Without an established location, fall back to the
        // storage root list.
        if (currentStorageRoot == null || currentDirectory == null) {
            showStorageRoots();
        } else {
            Path storagePath = currentStorageRoot.getDirectory()
                    .getAbsoluteFile().toPath().normalize();
            boolean atStorageRoot = currentDirectory.toPath()
                    .equals(storagePath);
            location.setText(currentStorageRoot.getLabel() + "\n"
                    + currentDirectory.getAbsolutePath());
            upButton.setEnabled(!atStorageRoot || storageRoots.size() > 1);
            chooseButton.setEnabled(!atStorageRoot);
            directories.setEnabled(true);
        }
        // Shows the IOException text from loadDirectory or listDirectories when there is one,
        // otherwise a generic line.
        String message = exception.getMessage();
        Toast.makeText(getContext(),
                message == null ? "This folder cannot be opened." : message,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps only visible, real, non-link directories whose names have no surrogate characters. An
     * entry is also dropped if its canonical path differs from its lexical path, lies outside the
     * root, or has a parent other than the listed folder.
     */
    private static List<DirectoryEntry> listDirectories(Path storagePath,
                                                        Path directory)
            throws IOException {
        List<DirectoryEntry> directories = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            int visited = 0;
            for (Path entry : stream) {
                if (++visited > MAX_DIRECTORY_CHILDREN) {
                    // Keeps browsing bounded for abnormally large directories.
                    throw new IOException("This folder has too many entries "
                            + "to browse safely.");
                }
                // getFileName returns null only for a root path, which a directory entry would not
                // normally be.
                Path name = entry.getFileName();
                if (name != null && !name.toString().startsWith(".")
                        && !containsSurrogate(entry.toString())
                        && isRealDirectory(entry)) {
                    File normalizedDirectory =
                            entry.toFile().getCanonicalFile();
                    Path lexical = entry.toAbsolutePath().normalize();
                    if (!normalizedDirectory.toPath().equals(lexical)
                            || !normalizedDirectory.toPath()
                            .startsWith(storagePath)
                            || !directory.equals(normalizedDirectory.toPath()
                                .getParent())) {
                        continue;
                    }
                    directories.add(new DirectoryEntry(name.toString(),
                            normalizedDirectory, null));
                }
            }
        }
        // Sorting is case-insensitive by label, so "games" and "Games2" sit together; List.sort is
        // stable, so equal labels keep stream order.
        directories.sort(Comparator.comparing(entry -> entry.label,
                String.CASE_INSENSITIVE_ORDER));
        return directories;
    }

    /**
     * At a storage root with several roots, Up returns to the root list; with one root it does
     * nothing.
     */
    private void goUp() {
        if (currentStorageRoot == null || currentDirectory == null) {
            return;
        }
        File storageDirectory = currentStorageRoot.getDirectory()
                .getAbsoluteFile();
        if (currentDirectory.equals(storageDirectory)) {
            if (storageRoots.size() > 1) {
                showStorageRoots();
            }
            return;
        }
        // The parent is found from the path text; loadDirectory still rejects it if it leaves the
        // root.
        File parent = currentDirectory.getParentFile();
        if (parent != null) {
            showDirectory(currentStorageRoot, parent);
        }
    }

    /**
     * The root folder itself cannot be chosen. completed is set before dismiss, so a later cancel
     * will not also report onCancelled, and the listener runs once the dialog is already torn
     * down.
     */
    private void chooseCurrentDirectory() {
        if (currentDirectory == null || currentStorageRoot == null
                || currentDirectory.equals(currentStorageRoot.getDirectory()
                        .getAbsoluteFile())) {
            return;
        }
        completed = true;
        File selected = currentDirectory;
        dismiss();
        listener.onFolderChosen(selected);
    }

    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD
                : Typeface.NORMAL);
        return view;
    }

    private Button actionButton(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(LumenTheme.TEXT_PRIMARY);
        button.setBackground(LumenTheme.rounded(getContext(), LumenTheme.RAISED,
                10, LumenTheme.BORDER, 1));
        button.setMinHeight(LumenTheme.dp(getContext(), 44));
        LumenTheme.removeDefaultElevation(button);
        return button;
    }

    /**
     * Width 0 with weight 1 splits the row equally among the buttons; separate adds an 8dp gap on
     * the left.
     */
    private LinearLayout.LayoutParams weightedParameters(boolean separate) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, -2, 1f);
        if (separate) {
            params.leftMargin = LumenTheme.dp(getContext(), 8);
        }
        return params;
    }

    /**
     * NOFOLLOW_LINKS makes a link report as a link instead of as its target. Any read failure
     * counts as not a directory.
     */
    private static boolean isRealDirectory(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            return attributes.isDirectory()
                    && !attributes.isSymbolicLink();
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Checks each level from the root down. For root /storage/x and request /storage/x/a/b it
     * tests /storage/x, /storage/x/a and /storage/x/a/b, so a link at any level fails.
     */
    private static boolean isContainedRealDirectoryTree(Path storageRoot,
                                                        Path requestedPath) {
        if (!requestedPath.startsWith(storageRoot)
                || !isRealDirectory(storageRoot)) {
            return false;
        }
        Path current = storageRoot;
        for (Path component : storageRoot.relativize(requestedPath)) {
            current = current.resolve(component);
            if (!isRealDirectory(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for any UTF-16 surrogate character, paired or lone, so every path with a
     * character outside the Basic Multilingual Plane is refused.
     */
    private static boolean containsSurrogate(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isSurrogate(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either a root-list row (storageRoot set, directory null) or a folder row (directory set,
     * storageRoot null).
     */
    private static final class DirectoryEntry {
        final String label;
        final File directory;
        final GameLibrary.StorageRoot storageRoot;

        DirectoryEntry(String label, File directory,
                       GameLibrary.StorageRoot storageRoot) {
            this.label = label;
            this.directory = directory;
            this.storageRoot = storageRoot;
        }
    }

    /**
     * Snapshot built on the background thread and handed to the main thread inside a posted
     * runnable; nothing here touches the views.
     */
    private static final class DirectoryLoad {
        final GameLibrary.StorageRoot storageRoot;
        final File directory;
        final List<DirectoryEntry> children;
        final Path storagePath;

        DirectoryLoad(GameLibrary.StorageRoot storageRoot, File directory,
                      List<DirectoryEntry> children, Path storagePath) {
            this.storageRoot = storageRoot;
            this.directory = directory;
            this.children = children;
            this.storagePath = storagePath;
        }
    }

    /**
     * Reads entries directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private final class DirectoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public DirectoryEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the label's hash, so two rows with the same label get the same id.
            return getItem(position).label.hashCode();
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            TextView row;
            // Reuses a recycled row when it is one of these TextViews, and builds a new styled row
            // otherwise.
            if (convertView instanceof TextView) {
                row = (TextView) convertView;
            } else {
                row = text("", 17, LumenTheme.TEXT_PRIMARY, false);
                row.setSingleLine(true);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setPadding(LumenTheme.dp(getContext(), 14),
                        LumenTheme.dp(getContext(), 10),
                        LumenTheme.dp(getContext(), 14),
                        LumenTheme.dp(getContext(), 10));
                row.setBackgroundColor(Color.TRANSPARENT);
            }
            DirectoryEntry entry = getItem(position);
            row.setText(entry.label);
            row.setContentDescription("Folder " + entry.label);
            return row;
        }
    }
}
