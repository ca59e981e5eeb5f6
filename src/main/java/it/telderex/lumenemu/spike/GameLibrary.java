/*
 * The game library: one active root whose direct child folders are games. The root is private app
 * storage unless the user selected a folder on a storage volume, which is kept in shared
 * preferences so that the runtime processes see the same choice. readGame turns one folder into a
 * record (PS5 from sce_sys/param.json, PS4 from eboot.bin and sce_sys/param.sfo). Transfers from a
 * document tree into private storage run through ProgressiveRomMover; the pending job's id is kept
 * as a receipt in the same preferences so that it can be resumed or cancelled later.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import it.telderex.lumenemu.spike.catalog.LaunchProfileCatalog;
import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GameLibrary {
    private static final String PREFERENCES = "lumen.library";
    private static final String DIRECT_ROOT = "directRoot";
    private static final String LEGACY_RESET_DONE = "legacySelectionReset";
    private static final String SELECTION_REQUIRED = "selectionRequired";
    private static final String TRANSFER_ID = "transferId";
    private static final String TRANSFER_NAMES = "transferNames";
    private static final String TRANSFER_DELETES_SOURCES = "transferDeletesSources";
    private static final String TRANSFER_CANCELLING = "transferCancelling";
    private static final String PRIVATE_LABEL = "Private app storage";
    private static final String TITLE_ID_PATTERN = "[A-Z0-9_-]{1,32}";
    /** The largest param.sfo that readGame opens. */
    private static final int MAX_SFO_BYTES = 65_536;

    private final Context context;
    private final SharedPreferences preferences;

    public GameLibrary(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Thrown when the selected folder exists but all-files access is missing. */
    public static final class StorageAccessRequiredException extends IOException {
        public StorageAccessRequiredException() {
            super("Lumen needs all-files access to read the selected library folder.");
        }
    }

    public static final class LibrarySnapshot {
        private final List<GameRecord> games;
        private final RomRootInfo root;

        LibrarySnapshot(List<GameRecord> games, RomRootInfo root) {
            this.games = Collections.unmodifiableList(games);
            this.root = root;
        }

        public List<GameRecord> getGames() { return games; }
        public RomRootInfo getRoot() { return root; }
    }

    public static final class RomRootInfo {
        private final File location;
        private final String label;
        private final boolean appOwned;

        RomRootInfo(File location, String label, boolean appOwned) {
            this.location = location;
            this.label = label;
            this.appOwned = appOwned;
        }

        public File getLocation() { return location; }
        public String getLabel() { return label; }
        public boolean isAppOwned() { return appOwned; }
    }

    public static final class StorageRoot {
        private final File directory;
        private final String label;

        StorageRoot(File directory, String label) {
            this.directory = directory;
            this.label = label;
        }

        public File getDirectory() { return directory; }
        public String getLabel() { return label; }
    }

    /** The top-level folders of a document tree, sorted into what a transfer can take. */
    public static final class PrivateMoveSelection {
        final Uri source;
        public final List<GameRecord> games;
        public final int existingGameCount;
        public final int alreadyPresentCount;
        public final List<String> incompleteSourceFolders;

        PrivateMoveSelection(Uri source, List<GameRecord> games, int existingGameCount,
                int alreadyPresentCount, List<String> incompleteSourceFolders) {
            this.source = source;
            this.games = Collections.unmodifiableList(games);
            this.existingGameCount = existingGameCount;
            this.alreadyPresentCount = alreadyPresentCount;
            this.incompleteSourceFolders = Collections.unmodifiableList(incompleteSourceFolders);
        }
    }

    public static final class PrivateMovePlan {
        final ProgressiveRomMover.Inspection inspection;

        PrivateMovePlan(ProgressiveRomMover.Inspection inspection) {
            this.inspection = inspection;
        }

        public int getFileCount() { return inspection.getFileCount(); }
        public long getTotalBytes() { return inspection.getTotalBytes(); }
        public long getLargestFileBytes() { return inspection.getLargestFileBytes(); }
        public boolean hasUnknownSizes() { return inspection.hasUnknownSizes(); }
    }

    public static final class FolderMoveResult {
        public final LibrarySnapshot snapshot;
        /** Null when the transfer is complete; otherwise why part of it is still pending. */
        public final String warning;

        FolderMoveResult(LibrarySnapshot snapshot, String warning) {
            this.snapshot = snapshot;
            this.warning = warning;
        }
    }

    /**
     * Earlier versions kept the library as a document tree grant. The first run of this version
     * releases such grants and asks for the folder again; later runs do nothing.
     */
    public void resetLegacyFolderSelectionOnce() throws IOException {
        if (preferences.getBoolean(LEGACY_RESET_DONE, false)) {
            return;
        }
        boolean legacy = false;
        for (UriPermission permission
                : context.getContentResolver().getPersistedUriPermissions()) {
            legacy = true;
            context.getContentResolver().releasePersistableUriPermission(permission.getUri(),
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | (permission.isWritePermission()
                            ? android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
        }
        save(preferences.edit().putBoolean(LEGACY_RESET_DONE, true)
                .putBoolean(SELECTION_REQUIRED, legacy && !hasSelectedRomRoot()));
    }

    public boolean isFolderSelectionRequired() {
        return preferences.getBoolean(SELECTION_REQUIRED, false);
    }

    public boolean hasSelectedRomRoot() {
        return preferences.getString(DIRECT_ROOT, null) != null;
    }

    /** The active root: the selected folder, checked again, or private app storage. */
    public File getRomRoot() throws IOException {
        String selected = preferences.getString(DIRECT_ROOT, null);
        return selected == null ? privateRoot() : DirectRomRoot.fromPath(context, new File(selected));
    }

    public RomRootInfo getRomRootInfo() throws IOException {
        File root = getRomRoot();
        return hasSelectedRomRoot()
                ? new RomRootInfo(root, root.getName(), false)
                : new RomRootInfo(root, PRIVATE_LABEL, true);
    }

    public LibrarySnapshot snapshot() throws IOException {
        if (isFolderSelectionRequired()) {
            throw new IOException(context.getString(R.string.rom_folder_reselection_message));
        }
        RomRootInfo root = getRomRootInfo();
        return new LibrarySnapshot(scanRoot(root.getLocation(), null), root);
    }

    public List<GameRecord> scan() throws IOException {
        return snapshot().getGames();
    }

    /** Validates and scans the folder before it becomes the active root. */
    public LibrarySnapshot selectRomRoot(File folder, CancellationSignal cancellation)
            throws IOException {
        File root = DirectRomRoot.fromPath(context, folder);
        List<GameRecord> games = scanRoot(root, cancellation);
        cancellation.throwIfCanceled();
        save(preferences.edit().putString(DIRECT_ROOT, root.getAbsolutePath())
                .putBoolean(SELECTION_REQUIRED, false));
        return new LibrarySnapshot(games, new RomRootInfo(root, root.getName(), false));
    }

    public List<StorageRoot> getBrowsableStorageRoots() throws IOException {
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storage == null) {
            throw new IOException("Android storage volumes are unavailable.");
        }
        List<StorageRoot> roots = new ArrayList<>();
        for (StorageVolume volume : storage.getStorageVolumes()) {
            File directory = volume.getDirectory();
            if (directory == null || (!Environment.MEDIA_MOUNTED.equals(volume.getState())
                    && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(volume.getState()))) {
                continue;
            }
            File canonical = directory.getCanonicalFile();
            roots.add(new StorageRoot(canonical, volume.getDescription(context)));
        }
        if (roots.isEmpty()) {
            throw new IOException("No storage volume is available.");
        }
        return roots;
    }

    /** Null when the active library holds no game with this title id. */
    public GameRecord findByTitleId(String titleId) throws IOException {
        for (GameRecord game : scan()) {
            if (game.getTitleId().equals(titleId)) {
                return game;
            }
        }
        return null;
    }

    /** Deletes a game folder of the active root; its saves stay under RuntimeData. */
    public void deleteGame(GameRecord game) throws IOException {
        File root = getRomRoot().getCanonicalFile();
        File directory = game.getGameDirectory();
        if (game.isBundledBenchmark()
                || !directory.getAbsoluteFile().equals(directory.getCanonicalFile())
                || !root.equals(directory.getCanonicalFile().getParentFile())
                || directory.getName().startsWith(".")) {
            throw new IOException("The selected game is not in the active library. Refresh the library.");
        }
        SucciBenchmark.removeTree(directory.toPath());
    }

    /**
     * Null when the folder is not a game of the active root with this title id; an IOException
     * when the root itself is not the active one or cannot be read.
     */
    public GameRecord validateRuntimeGame(File romRoot, File gameDir, String gameId)
            throws IOException {
        File active = getRomRoot().getCanonicalFile();
        if (!active.equals(romRoot.getCanonicalFile())) {
            throw new IOException("The game's library folder is not the active library.");
        }
        File directory = gameDir.getCanonicalFile();
        if (!active.equals(directory.getParentFile())) {
            return null;
        }
        GameRecord game = readGame(active.toPath(), directory.toPath());
        return game != null && game.getTitleId().equals(gameId) ? game : null;
    }

    public static void initializeDocumentAccess(Context context, File romRoot) throws IOException {
        Uri uri = DocumentRomLibrary.uriForRoot(context, romRoot);
        AndroidDocumentFileSystem.initialize(uri == null ? null : new DocumentRomLibrary(context, uri));
    }

    /** Null when the folder is not a game. */
    public static GameRecord readGame(Path romRoot, Path gameDir) throws IOException {
        if (!romRoot.equals(gameDir.getParent())
                || !Files.isDirectory(gameDir, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        Path sceSys = gameDir.resolve("sce_sys");
        Path paramJson = sceSys.resolve("param.json");
        Map<String, String> info;
        GameRecord.ConsoleSystem system;
        try {
            if (Files.exists(paramJson, LinkOption.NOFOLLOW_LINKS)) {
                info = Ps5MetadataReader.read(paramJson);
                system = GameRecord.ConsoleSystem.PS5;
            } else {
                if (!isRegularFile(gameDir.resolve("eboot.bin"))
                        || Files.size(gameDir.resolve("eboot.bin")) == 0) {
                    return null;
                }
                info = readSfo(sceSys.resolve("param.sfo"));
                system = GameRecord.ConsoleSystem.PS4;
            }
        } catch (IOException notAGame) {
            return null;
        }
        String titleId = info.getOrDefault("TITLE_ID", "");
        if (!titleId.matches(TITLE_ID_PATTERN)) {
            return null;
        }
        String title = info.getOrDefault("TITLE", "");
        Path icon = sceSys.resolve("icon0.png");
        boolean knownSystem = true;
        for (String module : LaunchProfileCatalog.requiredModules()) {
            knownSystem &= isRegularFile(gameDir.resolve(module));
        }
        return new GameRecord(
                system.name().toLowerCase(Locale.ROOT) + ":" + titleId + ":" + gameDir.getFileName(),
                title.isEmpty() ? titleId : title,
                titleId,
                info.getOrDefault("CONTENT_ID", ""),
                info.getOrDefault("APP_VER", ""),
                gameDir.toFile(),
                isRegularFile(icon) ? icon.toFile() : null,
                knownSystem ? GameRecord.LaunchProfile.KNOWN_SYSTEM
                        : GameRecord.LaunchProfile.EBOOT_ONLY,
                system);
    }

    /**
     * Reads TITLE_ID, CONTENT_ID, APP_VER and TITLE from a param.sfo key table. The file is read
     * whole without following links, and every offset is checked against its size.
     */
    static Map<String, String> readSfo(Path path) throws IOException {
        if (!isRegularFile(path)) {
            throw new IOException("missing param.sfo");
        }
        ByteBuffer data;
        try (SeekableByteChannel channel = Files.newByteChannel(path,
                new HashSet<>(Arrays.asList(
                        StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)))) {
            long size = channel.size();
            if (size < 20 || size > MAX_SFO_BYTES) {
                throw new IOException("param.sfo size out of range");
            }
            data = ByteBuffer.allocate((int) size);
            while (data.hasRemaining()) {
                if (channel.read(data) < 0) {
                    throw new IOException("truncated param.sfo");
                }
            }
        }
        data.flip();
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (data.getInt(0) != 0x46535000) {
            throw new IOException("not a param.sfo");
        }
        int keyTable = data.getInt(8);
        int dataTable = data.getInt(12);
        int count = data.getInt(16);
        int limit = data.limit();
        if (count < 0 || count > (limit - 20) / 16 || keyTable < 20 + count * 16
                || keyTable > limit || dataTable < keyTable || dataTable > limit) {
            throw new IOException("invalid param.sfo table");
        }
        Set<String> wanted = new HashSet<>(
                Arrays.asList("TITLE_ID", "CONTENT_ID", "APP_VER", "TITLE"));
        Map<String, String> info = new HashMap<>();
        for (int index = 0; index < count; index++) {
            int entry = 20 + index * 16;
            int keyStart = keyTable + (data.getShort(entry) & 0xffff);
            int format = data.getShort(entry + 2) & 0xffff;
            int length = data.getInt(entry + 4);
            int valueStart = dataTable + data.getInt(entry + 12);
            int keyEnd = keyStart;
            while (keyEnd < dataTable && data.get(keyEnd) != 0) {
                keyEnd++;
            }
            if (keyEnd >= dataTable || length < 0 || valueStart < dataTable
                    || valueStart > limit - length) {
                throw new IOException("invalid param.sfo entry");
            }
            String key = new String(data.array(), keyStart, keyEnd - keyStart,
                    StandardCharsets.UTF_8);
            // Strings are format 0x0004 or 0x0204; integers are not among the keys read here.
            if (!wanted.contains(key) || (format != 0x0004 && format != 0x0204)) {
                continue;
            }
            int end = valueStart;
            while (end < valueStart + length && data.get(end) != 0) {
                end++;
            }
            info.put(key, new String(data.array(), valueStart, end - valueStart,
                    StandardCharsets.UTF_8).trim());
        }
        return info;
    }

    /**
     * Reads the tree's top-level folders: new games, games whose folder already holds the same
     * game in private storage (existing), folders whose name is taken there by something else
     * (already present), and folders that look like a game but lack what one needs.
     */
    public PrivateMoveSelection preparePrivateMoveSelection(Uri treeUri,
            CancellationSignal cancellation) throws IOException {
        DocumentLibraryMover.Store store = new DocumentLibraryMover.DocumentStore(
                context.getContentResolver(), treeUri, cancellation);
        File privateRoot = privateRoot();
        Map<String, File> taken = new HashMap<>();
        File[] present = privateRoot.listFiles();
        for (File file : present == null ? new File[0] : present) {
            taken.put(file.getName().toLowerCase(Locale.ROOT), file);
        }
        List<GameRecord> games = new ArrayList<>();
        List<String> incomplete = new ArrayList<>();
        int existing = 0;
        int alreadyPresent = 0;
        List<DocumentLibraryMover.Entry> folders = store.children(store.root());
        folders.sort(Comparator.comparing(entry -> entry.name));
        for (DocumentLibraryMover.Entry folder : folders) {
            store.check();
            if (!folder.directory || folder.name.startsWith(".")) {
                continue;
            }
            DocumentTreeImporter.validateName(folder.name);
            GameRecord game = probeDocumentGame(store, folder, new File(privateRoot, folder.name));
            if (game == null) {
                if (looksLikeGame(store, folder)) {
                    incomplete.add(folder.name);
                }
                continue;
            }
            File occupant = taken.get(folder.name.toLowerCase(Locale.ROOT));
            if (occupant == null) {
                games.add(game);
                continue;
            }
            GameRecord held = readGame(privateRoot.toPath(), occupant.toPath());
            if (held != null && held.getTitleId().equals(game.getTitleId())) {
                existing++;
            } else {
                alreadyPresent++;
            }
        }
        return new PrivateMoveSelection(treeUri, games, existing, alreadyPresent, incomplete);
    }

    /** Makes private storage the active library again, where the existing games already are. */
    public LibrarySnapshot restoreExistingPrivateGames(PrivateMoveSelection selection,
            CancellationSignal cancellation) throws IOException {
        cancellation.throwIfCanceled();
        save(preferences.edit().remove(DIRECT_ROOT).putBoolean(SELECTION_REQUIRED, false));
        return snapshot();
    }

    public PrivateMovePlan prepareSelectedMove(PrivateMoveSelection selection,
            List<GameRecord> games, CancellationSignal cancellation) throws IOException {
        Set<String> names = new HashSet<>();
        for (GameRecord game : games) {
            names.add(game.getGameDirectory().getName());
        }
        return new PrivateMovePlan(new ProgressiveRomMover(context)
                .inspect(selection.source, names, cancellation));
    }

    public long getAvailableImportBytes() throws IOException {
        return privateRoot().getUsableSpace();
    }

    /**
     * Starts the transfer, records its receipt and runs it; private storage becomes the active
     * library. A transfer that stops part way stays pending and comes back with a warning.
     */
    public FolderMoveResult moveSelectedGamesToPrivate(PrivateMovePlan plan, boolean verify,
            boolean deleteSources, DocumentRomStorage.ProgressListener listener)
            throws IOException {
        if (hasPendingDocumentMove()) {
            throw new IOException("Finish or cancel the unfinished transfer first.");
        }
        ProgressiveRomMover mover = new ProgressiveRomMover(context);
        File privateRoot = privateRoot();
        ProgressiveRomMover.Job job = mover.start(plan.inspection, privateRoot, verify,
                deleteSources);
        save(preferences.edit().remove(DIRECT_ROOT).putBoolean(SELECTION_REQUIRED, false)
                .putString(TRANSFER_ID, job.getId())
                .putString(TRANSFER_NAMES,
                        String.join("/", plan.inspection.getSelectedFolderNames()))
                .putBoolean(TRANSFER_DELETES_SOURCES, deleteSources)
                .putBoolean(TRANSFER_CANCELLING, false));
        String warning = runTransfer(mover, job, listener);
        return new FolderMoveResult(snapshot(), warning);
    }

    public boolean hasPendingDocumentMove() throws IOException {
        String id = preferences.getString(TRANSFER_ID, null);
        if (id == null) {
            return false;
        }
        if (preferences.getBoolean(TRANSFER_CANCELLING, false)
                || new ProgressiveRomMover(context).hasPending(privateRoot(), id)) {
            return true;
        }
        clearReceipt();
        return false;
    }

    /** A copy can be cancelled for good; a move that deletes its sources must be finished. */
    public boolean canCancelPendingTransfer() {
        return preferences.getString(TRANSFER_ID, null) != null
                && !preferences.getBoolean(TRANSFER_DELETES_SOURCES, true);
    }

    public boolean isPendingTransferCancellation() {
        return preferences.getString(TRANSFER_ID, null) != null
                && preferences.getBoolean(TRANSFER_CANCELLING, false);
    }

    /** Disarms the pending copy and removes the game folders that it was writing. */
    public void cancelPendingTransfer(CancellationSignal cancellation) throws IOException {
        String id = preferences.getString(TRANSFER_ID, null);
        if (id == null) {
            return;
        }
        if (!canCancelPendingTransfer()) {
            throw new IOException("A move that deletes its source files cannot be cancelled. Resume it.");
        }
        save(preferences.edit().putBoolean(TRANSFER_CANCELLING, true));
        ProgressiveRomMover mover = new ProgressiveRomMover(context);
        File privateRoot = privateRoot();
        mover.beginDiscard(privateRoot, id);
        List<String> names = new ArrayList<>(Arrays.asList(
                preferences.getString(TRANSFER_NAMES, "").split("/")));
        names.add(".lumen-transfer-" + id);
        for (String name : names) {
            cancellation.throwIfCanceled();
            if (!name.isEmpty()) {
                DocumentTreeImporter.validateName(name);
                SucciBenchmark.removeTree(new File(privateRoot, name).toPath());
            }
        }
        mover.finishDiscard(privateRoot, id);
        clearReceipt();
    }

    /**
     * Resumes the pending transfer, or finishes a cancellation that was started. Null when it is
     * done; otherwise why it is still pending.
     */
    public String finishPendingDocumentMove(CancellationSignal cancellation,
            DocumentRomStorage.ProgressListener listener) throws IOException {
        String id = preferences.getString(TRANSFER_ID, null);
        if (id == null) {
            return null;
        }
        if (isPendingTransferCancellation()) {
            cancelPendingTransfer(cancellation);
            return null;
        }
        ProgressiveRomMover mover = new ProgressiveRomMover(context);
        return runTransfer(mover, mover.resume(privateRoot(), id, cancellation), listener);
    }

    private String runTransfer(ProgressiveRomMover mover, ProgressiveRomMover.Job job,
            DocumentRomStorage.ProgressListener listener) throws IOException {
        try {
            job.run(listener);
            mover.complete(job);
        } catch (IOException stopped) {
            if (hasPendingDocumentMove()) {
                return stopped.getMessage();
            }
            throw stopped;
        }
        clearReceipt();
        Files.deleteIfExists(new File(job.getDestinationRoot(),
                ".lumen-transfer-" + job.getId()).toPath());
        return null;
    }

    private void clearReceipt() throws IOException {
        save(preferences.edit().remove(TRANSFER_ID).remove(TRANSFER_NAMES)
                .remove(TRANSFER_DELETES_SOURCES).remove(TRANSFER_CANCELLING));
    }

    /**
     * A record for a game folder in a document tree, read by copying its metadata files into a
     * scratch folder that readGame reads; null when the folder is not a complete game.
     */
    private GameRecord probeDocumentGame(DocumentLibraryMover.Store store,
            DocumentLibraryMover.Entry folder, File destination) throws IOException {
        Path scratch = Files.createTempDirectory(context.getCacheDir().toPath(), "probe");
        try {
            Path gameDir = scratch.resolve(folder.name);
            Files.createDirectories(gameDir.resolve("sce_sys"));
            Map<String, DocumentLibraryMover.Entry> top = byName(store.children(folder.id));
            DocumentLibraryMover.Entry eboot = top.get("eboot.bin");
            if (eboot != null && !eboot.directory && eboot.size != 0) {
                Files.write(gameDir.resolve("eboot.bin"), new byte[] {1});
            }
            DocumentLibraryMover.Entry sceSys = top.get("sce_sys");
            if (sceSys != null && sceSys.directory) {
                Map<String, DocumentLibraryMover.Entry> metadata = byName(store.children(sceSys.id));
                for (String name : new String[] {"param.json", "param.sfo"}) {
                    DocumentLibraryMover.Entry file = metadata.get(name);
                    if (file != null && !file.directory) {
                        copyBounded(store, file, gameDir.resolve("sce_sys").resolve(name));
                    }
                }
            }
            for (String module : LaunchProfileCatalog.requiredModules()) {
                DocumentLibraryMover.Entry found = folder;
                for (String name : module.split("/")) {
                    found = found == null || !found.directory ? null
                            : byName(store.children(found.id)).get(name);
                }
                if (found != null && !found.directory) {
                    Files.createDirectories(gameDir.resolve(module).getParent());
                    Files.createFile(gameDir.resolve(module));
                }
            }
            GameRecord probe = readGame(scratch, gameDir);
            return probe == null ? null : new GameRecord(probe.getLibraryId(), probe.getTitle(),
                    probe.getTitleId(), probe.getContentId(), probe.getVersion(), destination,
                    null, probe.getLaunchProfile(), probe.getConsoleSystem());
        } finally {
            SucciBenchmark.removeTree(scratch);
        }
    }

    /** A folder holding an eboot.bin or a sce_sys folder is meant as a game. */
    private static boolean looksLikeGame(DocumentLibraryMover.Store store,
            DocumentLibraryMover.Entry folder) throws IOException {
        Map<String, DocumentLibraryMover.Entry> top = byName(store.children(folder.id));
        return top.containsKey("eboot.bin") || top.containsKey("sce_sys");
    }

    private static Map<String, DocumentLibraryMover.Entry> byName(
            List<DocumentLibraryMover.Entry> entries) {
        Map<String, DocumentLibraryMover.Entry> named = new HashMap<>();
        for (DocumentLibraryMover.Entry entry : entries) {
            named.put(entry.name, entry);
        }
        return named;
    }

    private static void copyBounded(DocumentLibraryMover.Store store,
            DocumentLibraryMover.Entry file, Path target) throws IOException {
        try (InputStream input = store.open(file.id);
             OutputStream output = Files.newOutputStream(target)) {
            byte[] bytes = input.readNBytes(1_048_577);
            if (bytes.length > 1_048_576) {
                throw new IOException("Game metadata is too large.");
            }
            output.write(bytes);
        }
    }

    /** Child folders of the root, read as games in title order; dot folders and Succi left out. */
    private List<GameRecord> scanRoot(File root, CancellationSignal cancellation)
            throws IOException {
        Path benchmark = SucciBenchmark.directory(context).toPath();
        List<GameRecord> games = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root.toPath())) {
            for (Path child : children) {
                if (cancellation != null) {
                    cancellation.throwIfCanceled();
                }
                if (child.getFileName().toString().startsWith(".") || child.equals(benchmark)) {
                    continue;
                }
                GameRecord game = readGame(root.toPath(), child);
                if (game != null) {
                    games.add(game);
                }
            }
        } catch (SecurityException denied) {
            throw new IOException("Access to the library folder was denied.", denied);
        }
        games.sort(Comparator.comparing(GameRecord::getTitle, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(GameRecord::getLibraryId));
        return games;
    }

    private File privateRoot() throws IOException {
        File root = new File(context.getFilesDir().getCanonicalFile(), "roms");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Private app storage is unavailable.");
        }
        return root;
    }

    private static boolean isRegularFile(Path path) {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
    }

    private static void save(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) {
            throw new IOException("Could not save the library settings.");
        }
    }
}
