/*
 * Lists, exports, imports and deletes per-title saved data kept under a private storage root, in
 * RuntimeData/<titleId>/<root>. Every path goes through checked, which keeps it inside the root
 * and rejects symbolic links. descendants and inspect apply the entry and byte limits before
 * anything is read or moved. Import has two phases: prepareImport checks an archive and extracts
 * it into a transfer job directory, returning an ImportPlan, and applyImport then swaps the roots
 * through the Mover, rolling back in reverse order on failure. deleteSave uses the same pattern of
 * moving to staging and then removing, so a partial failure can be undone.
 */
package it.telderex.lumenemu.spike;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class GameSaveManager {
    static final String MANIFEST = "lumen-save.properties";
    /**
     * Caps both the raw archive stream and the running total of file bytes counted by inspect or
     * extracted by prepareImport.
     */
    static final long MAX_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * Shared cap on the central directory entry count, archive entry names, walked paths and
     * inspected paths.
     */
    static final int MAX_ENTRIES = 20_000;
    /**
     * A manifest entry longer than this is rejected before it is parsed.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    /**
     * Every root relocation in applyImport and deleteSave, including the rollback moves, goes
     * through this. Supplying another implementation through the two-argument constructor changes
     * how all of them are performed.
     */
    interface Mover {
        void move(Path source, Path target) throws IOException;
    }

    /**
     * Snapshot of one title's saves. roots holds relative paths such as "_SaveData" or
     * "home/1/savedata", and files and bytes come from inspect. readManifest builds one with zero
     * counts.
     */
    static final class SaveSet {
        final String titleId;
        final String title;
        final String generation;
        final List<String> roots;
        final long files;
        final long bytes;

        SaveSet(String titleId, String title, String generation, List<String> roots,
                long files, long bytes) {
            this.titleId = titleId;
            this.title = title;
            this.generation = generation;
            // The roots are copied and made unmodifiable, so later changes to the caller's list
            // cannot change the roots written into a manifest or moved during import.
            this.roots = Collections.unmodifiableList(new ArrayList<>(roots));
            this.files = files;
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            // list sorts by this text. The id is appended only when it differs from the title,
            // e.g. title "Game", generation "PS4", id "CUSA00001" gives "Game · PS4 · CUSA00001".
            return title + " · " + generation + (title.equals(titleId) ? "" : " · " + titleId);
        }
    }

    /**
     * Single-use handle that owns a transfer job directory holding archive.zip, payload and later
     * backup. applyImport sets applied, and close sets closed; either one makes the plan unusable.
     * The caller closes it after applying or to cancel.
     */
    static final class ImportPlan implements AutoCloseable {
        final SaveSet saves;
        final boolean replacesExisting;
        private final GameSaveManager owner;
        private final Path job;
        private final Path payload;
        private boolean closed;
        private boolean applied;
        private boolean preserveRecovery;

        ImportPlan(GameSaveManager owner, SaveSet saves, boolean replacesExisting,
                Path job, Path payload) {
            this.owner = owner;
            this.saves = saves;
            this.replacesExisting = replacesExisting;
            this.job = job;
            this.payload = payload;
        }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            // The job is kept only when a rollback failed, because it then holds the backup and
            // payload needed for recovery. After a successful apply, this deletion also removes
            // the backup of the replaced roots.
            if (!preserveRecovery) removeTree(job);
        }
    }

    private final Path files;
    private final Path runtime;
    private final Mover mover;

    GameSaveManager(Path files) throws IOException {
        // An atomic move throws AtomicMoveNotSupportedException, an IOException, where the file
        // system cannot perform one, so the import or deletion fails and rolls back.
        this(files, (source, target) ->
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE));
    }

    GameSaveManager(Path files, Mover mover) throws IOException {
        // Resolving the root's real path once lets checked compare normalized paths with
        // startsWith and inspect only the components below it. toRealPath also requires the root
        // to exist.
        this.files = files.toRealPath();
        this.runtime = this.files.resolve("RuntimeData");
        this.mover = mover;
        // Confirms that the RuntimeData path stays inside the root and has no link component. The
        // directory itself need not exist yet.
        checked(runtime);
    }

    /**
     * Scans each direct child of RuntimeData whose name passes safeId and that is a real
     * directory. A matching record supplies the generation and title. Titles with no roots, or
     * whose roots hold no regular file, are skipped. A link or limit violation in any title throws
     * and aborts the whole listing.
     */
    List<SaveSet> list(List<GameRecord> records) throws IOException {
        List<SaveSet> result = new ArrayList<>();
        // A missing RuntimeData means there are no saves, not an error.
        if (!Files.exists(runtime, LinkOption.NOFOLLOW_LINKS)) return result;
        requireDirectory(runtime);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(runtime)) {
            for (Path path : stream) {
                String titleId = path.getFileName().toString();
                if (!safeId(titleId) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    continue;
                checked(path);
                GameRecord record = find(records, titleId);
                String generation;
                if (record != null) {
                    generation = record.getConsoleSystem().name();
                } else {
                    // Without a record, "PPSA01234" is treated as "PS5", and any other id, such as
                    // "CUSA12345", as "PS4".
                    generation = titleId.startsWith("PPSA") ? "PS5" : "PS4";
                }
                List<String> roots = saveRoots(path, generation);
                if (roots.isEmpty()) continue;
                long[] stats = inspect(path, roots);
                // stats[0] counts regular files, so a title whose roots hold only empty
                // directories is not listed.
                if (stats[0] == 0) continue;
                result.add(new SaveSet(titleId, record != null ? record.getTitle() : titleId,
                        generation, roots, stats[0], stats[1]));
            }
        }
        // Lowercasing with Locale.ROOT gives a case-insensitive order that does not depend on the
        // default locale.
        result.sort(Comparator.comparing(set -> set.toString().toLowerCase(Locale.ROOT)));
        return result;
    }

    /**
     * Roots and counts are read again from disk instead of being taken from set, so the manifest
     * matches the current data. Closing the ZipOutputStream also closes output.
     */
    void exportSave(SaveSet set, OutputStream output) throws IOException {
        validateIdentity(set.titleId, set.generation);
        Path source = checked(runtime.resolve(set.titleId));
        List<String> roots = saveRoots(source, set.generation);
        if (roots.isEmpty()) throw new IOException("The selected game no longer has saved data.");
        // Applies the entry, link and 2 GiB total checks before any byte is written. The counts
        // only fill the SaveSet, because manifest does not store them.
        long[] stats = inspect(source, roots);
        SaveSet current = new SaveSet(set.titleId, set.title, set.generation, roots,
                stats[0], stats[1]);
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(manifest(current));
            zip.closeEntry();
            for (String rootName : roots) {
                Path root = source.resolve(rootName);
                for (Path file : descendants(root)) {
                    checked(file);
                    // Relativizing to the title directory keeps the root prefix, e.g.
                    // <title>/_SaveData/a/b.bin becomes "saves/_SaveData/a/b.bin". The root
                    // directory itself becomes "saves/_SaveData/". descendants sorts each parent
                    // before its children.
                    String entryName = "saves/" + slash(source.relativize(file));
                    if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS))
                        entryName += "/";
                    zip.putNextEntry(new ZipEntry(entryName));
                    if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        try (InputStream input = Files.newInputStream(file,
                                LinkOption.NOFOLLOW_LINKS)) {
                            // The total was already bounded by inspect. This bounds each single
                            // file while it is read.
                            copyBounded(input, zip, MAX_BYTES);
                        }
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Copies the stream into job/archive.zip and checks the raw central directory. It then parses
     * the manifest and extracts each entry into job/payload, checking names, roots, duplicates,
     * CRC and the running byte total. The finally block deletes the job on every failure, and on
     * success the returned plan owns it.
     */
    ImportPlan prepareImport(InputStream input, List<GameRecord> records) throws IOException {
        Path job = createJob();
        boolean ready = false;
        try {
            Path archive = job.resolve("archive.zip");
            try (OutputStream output = Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW)) {
                copyBounded(input, output, MAX_BYTES);
            }
            // Runs before ZipFile opens the archive, so multi-disk, encrypted, linked or
            // unsupported-method entries are rejected from the raw directory.
            validateCentralDirectory(archive);
            Path payload = Files.createDirectory(job.resolve("payload"));
            SaveSet manifestSet;
            GameRecord matching;
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                ZipEntry manifest = zip.getEntry(MANIFEST);
                if (manifest == null || manifest.isDirectory())
                    throw new IOException("This is not a Lumen save archive.");
                try (InputStream manifestInput = zip.getInputStream(manifest)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copyBounded(manifestInput, bytes, MAX_MANIFEST_BYTES);
                    manifestSet = readManifest(bytes.toByteArray());
                }
                matching = find(records, manifestSet.titleId);
                // A known game must agree with the manifest's generation. An unknown id is
                // accepted with the generation the manifest gives, which readManifest has already
                // checked with validateIdentity.
                if (matching != null && !matching.getConsoleSystem().name()
                        .equals(manifestSet.generation)) {
                    throw new IOException("The archive console does not match this game.");
                }
                Enumeration<? extends ZipEntry> entries = zip.entries();
                Set<String> names = new HashSet<>();
                long files = 0;
                long bytes = 0;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // add returns false for a repeated name. The size check counts the manifest
                    // entry too.
                    if (!names.add(name) || names.size() > MAX_ENTRIES)
                        throw new IOException("Duplicate entries or too many files in the archive.");
                    if (MANIFEST.equals(name)) continue;
                    if (!name.startsWith("saves/"))
                        throw new IOException("The archive contains files outside saved data.");
                    String rel = name.substring("saves/".length());
                    // ZipEntry.isDirectory means the name ends in "/", which is stripped here, so
                    // "saves/_SaveData/" becomes "_SaveData".
                    if (entry.isDirectory()) rel = rel.substring(0, rel.length() - 1);
                    validateRelative(rel);
                    // "home/1/savedata/x" passes only if "home/1/savedata" was declared. The root
                    // + "/" prefix stops "_SaveDataX" from matching "_SaveData".
                    if (!belongsToRoots(rel, manifestSet.roots))
                        throw new IOException("The archive contains an undeclared save directory.");
                    Path target = payload.resolve(rel);
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                        continue;
                    }
                    // A file entry may come without a directory entry before it, so its parents
                    // are created here.
                    Files.createDirectories(target.getParent());
                    CRC32 crc = new CRC32();
                    try (InputStream entryInput = new CheckedInputStream(zip.getInputStream(entry), crc);
                         OutputStream entryOutput = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                        // The limit shrinks by the bytes already extracted, so all entries
                        // together stay under MAX_BYTES. After 1.5 GiB, the next entry may add at
                        // most 0.5 GiB.
                        bytes += copyBounded(entryInput, entryOutput, MAX_BYTES - bytes);
                    }
                    // The CRC covers the decompressed bytes and is compared only after the stream
                    // is closed, when every byte has passed through the CheckedInputStream.
                    if (crc.getValue() != entry.getCrc())
                        throw new IOException("The save archive contains damaged data.");
                    files++;
                }
                // Each declared root must exist as a directory in the payload so that applyImport
                // has a source to move for every root.
                for (String root : manifestSet.roots)
                    requireDirectory(payload.resolve(root));
                if (files == 0) throw new IOException("The archive does not contain any saved files.");
                String title = matching != null ? matching.getTitle() : manifestSet.title;
                SaveSet info = new SaveSet(manifestSet.titleId, title, manifestSet.generation,
                        manifestSet.roots, files, bytes);
                Path existing = checked(runtime.resolve(info.titleId));
                // Records whether the title already has roots, so the caller can ask for
                // confirmation. applyImport checks again against the disk.
                boolean replaces = !saveRoots(existing, info.generation).isEmpty();
                // Set just before returning, so the finally block keeps the job that now belongs
                // to the plan.
                ready = true;
                return new ImportPlan(this, info, replaces, job, payload);
            }
        } finally {
            if (!ready) removeTree(job);
        }
    }

    /**
     * Moves the existing roots into job/backup, then moves the payload roots into the title
     * directory. On failure it moves installed roots back to the payload and backups back to the
     * target, newest first. If that rollback fails, the job is kept and its path is reported.
     */
    void applyImport(ImportPlan plan, boolean replaceExisting) throws IOException {
        // A plan from another manager, or one already closed or applied, is rejected.
        if (plan.owner != this || plan.closed || plan.applied)
            throw new IOException("This import is no longer available.");
        validateIdentity(plan.saves.titleId, plan.saves.generation);
        Path target = checked(runtime.resolve(plan.saves.titleId));
        List<String> destinationRoots = saveRoots(target, plan.saves.generation);
        // Uses the current disk state rather than plan.replacesExisting, which may be stale.
        if (!destinationRoots.isEmpty() && !replaceExisting)
            throw new IOException("Saved data already exists. Review and confirm its replacement.");
        // Link, entry and size checks are repeated on both sides just before moving. The returned
        // counts are ignored.
        inspect(plan.payload, plan.saves.roots);
        inspect(target, destinationRoots);
        // The backup sits inside the job, so closing the plan removes it unless preserveRecovery
        // is set.
        Path backup = Files.createDirectory(plan.job.resolve("backup"));
        List<String> moved = new ArrayList<>();
        List<String> installed = new ArrayList<>();
        try {
            for (String root : destinationRoots) {
                Path existingRoot = checked(target.resolve(root));
                Path backupRoot = backup.resolve(root);
                // Nested roots such as "home/1/savedata" need their parent directories in the
                // backup first.
                Files.createDirectories(backupRoot.getParent());
                mover.move(existingRoot, backupRoot);
                moved.add(root);
            }
            for (String root : plan.saves.roots) {
                Path destination = checked(target.resolve(root));
                Files.createDirectories(destination.getParent());
                // The destination is checked again after its parents are created, so a link
                // present at that moment is rejected before the move.
                checked(destination);
                mover.move(plan.payload.resolve(root), destination);
                installed.add(root);
            }
            // Reached only when every backup and install move succeeded.
            plan.applied = true;
        } catch (IOException failure) {
            try {
                // Installed roots are undone first, so each destination is empty again before its
                // backup is moved back.
                for (int i = installed.size() - 1; i >= 0; i--) {
                    String root = installed.get(i);
                    mover.move(target.resolve(root), plan.payload.resolve(root));
                }
                for (int i = moved.size() - 1; i >= 0; i--) {
                    String root = moved.get(i);
                    mover.move(backup.resolve(root), target.resolve(root));
                }
            } catch (IOException rollbackFailure) {
                plan.preserveRecovery = true;
                failure.addSuppressed(rollbackFailure);
                throw new IOException("Import failed. Recovery data has been preserved at "
                        + backup, failure);
            }
            // The rollback succeeded, so the original error is rethrown. The job is removed later,
            // when the plan is closed.
            throw failure;
        }
    }

    /**
     * Moves each root into a fresh transfer directory and then deletes that directory. Only the
     * roots are removed, and the title directory itself stays. If a move fails, roots already
     * moved are moved back and the staging directory is removed.
     */
    void deleteSave(SaveSet set) throws IOException {
        validateIdentity(set.titleId, set.generation);
        Path target = checked(runtime.resolve(set.titleId));
        List<String> roots = saveRoots(target, set.generation);
        // The link and limit checks run before any root is moved.
        inspect(target, roots);
        Path staging = createJob();
        List<String> moved = new ArrayList<>();
        try {
            for (String root : roots) {
                Path destination = staging.resolve(root);
                Files.createDirectories(destination.getParent());
                mover.move(target.resolve(root), destination);
                moved.add(root);
            }
        } catch (IOException failure) {
            try {
                for (int i = moved.size() - 1; i >= 0; i--) {
                    String root = moved.get(i);
                    mover.move(staging.resolve(root), target.resolve(root));
                }
                removeTree(staging);
            } catch (IOException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
                throw new IOException("Deletion could not finish. Recovery data is preserved at "
                        + staging, failure);
            }
            throw failure;
        }
        // Runs only after every move succeeded. If this deletion fails, the remaining data stays
        // under SaveTransfers and is already gone from the title.
        removeTree(staging);
    }

    /**
     * Returns the sorted relative roots: "_SaveData" for either generation, plus
     * "home/<digits>/savedata" for each numeric user directory when the generation is "PS4". A
     * missing title directory gives an empty list. A path that exists but is not a real directory
     * throws.
     */
    private List<String> saveRoots(Path titleRoot, String generation) throws IOException {
        List<String> roots = new ArrayList<>();
        checked(titleRoot);
        if (!Files.exists(titleRoot, LinkOption.NOFOLLOW_LINKS)) return roots;
        requireDirectory(titleRoot);
        Path normal = checked(titleRoot.resolve("_SaveData"));
        if (Files.exists(normal, LinkOption.NOFOLLOW_LINKS)) {
            requireDirectory(normal);
            roots.add("_SaveData");
        }
        if ("PS4".equals(generation)) {
            Path home = checked(titleRoot.resolve("home"));
            if (Files.exists(home, LinkOption.NOFOLLOW_LINKS)) {
                requireDirectory(home);
                try (DirectoryStream<Path> users = Files.newDirectoryStream(home)) {
                    for (Path user : users) {
                        // The 1 to 10 digit pattern matches the one readManifest allows, so
                        // exported roots can be imported again.
                        if (!user.getFileName().toString().matches("[0-9]{1,10}")) continue;
                        Path candidate = checked(user.resolve("savedata"));
                        if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                            requireDirectory(candidate);
                            roots.add("home/" + user.getFileName() + "/savedata");
                        }
                    }
                }
            }
        }
        // Sorting fixes the order of the manifest's root.N keys and of the moves during import and
        // deletion.
        Collections.sort(roots);
        return roots;
    }

    /**
     * Returns {regular file count, total bytes}. Every walked path, including directories and the
     * roots themselves, counts toward MAX_ENTRIES.
     */
    private long[] inspect(Path titleRoot, List<String> roots) throws IOException {
        long files = 0;
        long bytes = 0;
        long entries = 0;
        for (String root : roots) {
            for (Path path : descendants(titleRoot.resolve(root))) {
                if (++entries > MAX_ENTRIES)
                    throw new IOException("Too many saved files to transfer.");
                checked(path);
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    files++;
                    // Throws as soon as the running total passes 2,147,483,648 bytes, at the first
                    // file that crosses it.
                    bytes += Files.size(path);
                    if (bytes > MAX_BYTES)
                        throw new IOException("Saved data exceeds the 2 GiB archive limit.");
                }
            }
        }
        return new long[] {files, bytes};
    }

    /**
     * Walks the whole tree, including root itself, and rejects any link or any entry that is
     * neither a regular file nor a directory. In the sorted result a directory comes before the
     * paths inside it, so the export writes directory entries first.
     */
    private static List<Path> descendants(Path root) throws IOException {
        requireDirectory(root);
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> paths = new ArrayList<>();
            for (Iterator<Path> iterator = stream.iterator(); iterator.hasNext();) {
                Path path = iterator.next();
                // || binds looser than &&: the path is rejected if it is a link, or if it is
                // neither a directory nor a regular file.
                if (Files.isSymbolicLink(path) || !Files.isDirectory(path,
                        LinkOption.NOFOLLOW_LINKS)
                        && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Saved data contains a symbolic link or unsupported file.");
                }
                paths.add(path);
                if (paths.size() > MAX_ENTRIES)
                    throw new IOException("Too many saved files.");
            }
            paths.sort(Comparator.naturalOrder());
            return paths;
        } catch (UncheckedIOException error) {
            // Errors raised while iterating Files.walk arrive wrapped in UncheckedIOException and
            // are unwrapped here, so callers see the IOException.
            throw error.getCause();
        }
    }

    /**
     * Returns the absolute normalized path after confirming it lies within files and that no
     * existing component below files is a symbolic link. A component that does not exist is not a
     * link, so paths still to be created pass.
     */
    private Path checked(Path path) throws IOException {
        // Normalizing removes "..", so a path like RuntimeData/../.. lands outside files and
        // fails. Path.startsWith compares whole components, not characters.
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(files))
            throw new IOException("Save path is outside private application storage.");
        // Reject a symbolic link at any level below the private storage root.
        Path current = files;
        for (Path component : current.relativize(normalized)) {
            current = current.resolve(component);
            if (Files.isSymbolicLink(current))
                throw new IOException("Save paths cannot contain symbolic links.");
        }
        return normalized;
    }

    /**
     * Each call creates a new SaveTransfers/transfer-<random UUID> directory. createDirectory
     * fails if the name already exists instead of reusing it.
     */
    private Path createJob() throws IOException {
        Path root = checked(files.resolve("SaveTransfers"));
        Files.createDirectories(root);
        return Files.createDirectory(root.resolve("transfer-" + UUID.randomUUID()));
    }

    /**
     * Writes exactly six fixed keys plus one root.N key per root, the layout readManifest
     * requires. The header comment that store writes is ignored when the manifest is loaded.
     */
    private static byte[] manifest(SaveSet set) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("format", "lumen-game-saves");
        properties.setProperty("version", "1");
        properties.setProperty("generation", set.generation);
        properties.setProperty("titleId", set.titleId);
        properties.setProperty("title", set.title);
        properties.setProperty("rootCount", Integer.toString(set.roots.size()));
        for (int i = 0; i < set.roots.size(); i++)
            properties.setProperty("root." + i, set.roots.get(i));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            properties.store(writer, "Lumen saved games v1");
        }
        return output.toByteArray();
    }

    /**
     * Parses the manifest as UTF-8 properties and checks the format and version, the identity, the
     * title, the key count, and that each root is allowed for the generation and not repeated.
     * IllegalArgumentException, from a malformed escape or from parseInt, becomes IOException.
     */
    private static SaveSet readManifest(byte[] bytes) throws IOException {
        Properties properties = new Properties();
        try {
            properties.load(new InputStreamReader(new ByteArrayInputStream(bytes),
                    StandardCharsets.UTF_8));
            if (!"lumen-game-saves".equals(properties.getProperty("format"))
                    || !"1".equals(properties.getProperty("version"))) {
                throw new IOException("Unsupported save archive format.");
            }
            String titleId = properties.getProperty("titleId");
            String generation = properties.getProperty("generation");
            validateIdentity(titleId, generation);
            // The id is used when the title key is missing, but the key count check below still
            // requires six keys besides the root.N keys.
            String title = properties.getProperty("title", titleId);
            // Titles are limited to 256 characters with no control characters, because the title
            // reaches toString and the displayed list.
            if (title.length() > 256 || title.chars().anyMatch(Character::isISOControl))
                throw new IOException("Invalid game title in save archive.");
            int rootCount = Integer.parseInt(properties.getProperty("rootCount", "0"));
            // Six fixed keys plus one "root.N" key per declared root.
            if (rootCount < 1 || rootCount > 256 || properties.size() != rootCount + 6)
                throw new IOException("Invalid saved-data manifest.");
            List<String> roots = new ArrayList<>();
            for (int i = 0; i < rootCount; i++) {
                String root = properties.getProperty("root." + i, "");
                boolean allowed = "_SaveData".equals(root)
                        || "PS4".equals(generation) && root.matches("home/[0-9]{1,10}/savedata");
                if (!allowed || roots.contains(root))
                    throw new IOException("The archive targets an unsupported save directory.");
                roots.add(root);
            }
            return new SaveSet(titleId, title, generation, roots, 0, 0);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid saved-data manifest.", error);
        }
    }

    /**
     * The generation must be "PS4" or "PS5". A "PPSA" id requires "PS5" and a "CUSA" id requires
     * "PS4", while any other id that passes safeId may use either.
     */
    private static void validateIdentity(String titleId, String generation) throws IOException {
        if (!safeId(titleId) || (!"PS4".equals(generation) && !"PS5".equals(generation))
                || (titleId.startsWith("PPSA") && !"PS5".equals(generation))
                || (titleId.startsWith("CUSA") && !"PS4".equals(generation))) {
            throw new IOException("Invalid game or console in save archive.");
        }
    }

    private static boolean safeId(String value) {
        // Allows 1 to 32 uppercase letters, digits, '_' or '-', so the id is always a single path
        // component without separators or dots.
        return value != null && value.matches("[A-Z0-9_-]{1,32}");
    }

    /**
     * Returns the first non-benchmark record with the same id, or null.
     */
    private static GameRecord find(List<GameRecord> records, String titleId) {
        for (GameRecord record : records) {
            if (!record.isBundledBenchmark() && titleId.equals(record.getTitleId()))
                return record;
        }
        return null;
    }

    private static boolean belongsToRoots(String path, List<String> roots) {
        for (String root : roots) {
            if (path.equals(root) || path.startsWith(root + "/")) return true;
        }
        return false;
    }

    /**
     * Rejects paths such as "", "/a", "a\\b", "c:x", "_SaveData//x", "_SaveData/../x" and "a/".
     * split with -1 keeps trailing empty parts, so a trailing slash yields an empty component.
     */
    private static void validateRelative(String path) throws IOException {
        if (path.isEmpty() || path.length() > 1024 || path.startsWith("/")
                || path.contains("\\") || path.indexOf('\0') >= 0 || path.contains(":")) {
            throw new IOException("Invalid path in save archive.");
        }
        for (String component : path.split("/", -1)) {
            if (component.isEmpty() || ".".equals(component) || "..".equals(component))
                throw new IOException("Invalid path in save archive.");
        }
    }

    private static String slash(Path path) {
        return path.toString().replace(File.separatorChar, '/');
    }

    /**
     * NOFOLLOW_LINKS makes a link to a directory fail this check. The message shows only the last
     * name.
     */
    private static void requireDirectory(Path path) throws IOException {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Missing or linked save directory: " + path.getFileName());
    }

    /**
     * Copies in 64 KiB chunks and returns the byte count. It throws when the total would exceed
     * limit, before writing the chunk that crosses it, or when the thread is interrupted. Empty
     * input returns 0, and with a limit of 0 any byte throws. Neither stream is closed.
     */
    static long copyBounded(InputStream input, OutputStream output, long limit)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Save transfer cancelled.");
            copied += read;
            if (copied > limit)
                throw new IOException("Save archive exceeds the supported size limit.");
            output.write(buffer, 0, read);
        }
        return copied;
    }

    /**
     * A missing path does nothing. Reverse order deletes children before their parents, and
     * Files.walk does not follow links, so a link is deleted rather than its target.
     */
    private static void removeTree(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path item : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(item);
        }
    }

    /**
     * Finds the end-of-central-directory record and requires one disk, matching entry counts, and
     * a central directory ending exactly where that record begins. It then walks each 46-byte
     * fixed header, checking its signature, encryption flag, Unix type and method, and skipping
     * the name, extra and comment fields. The headers must fill the declared size exactly.
     */
    private static void validateCentralDirectory(Path archive) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive.toFile(), "r")) {
            long size = file.length();
            if (size < 22) throw new IOException("Truncated save archive.");
            // The end-of-central-directory record sits within the last 22 + 65535 bytes.
            int tailSize = (int) Math.min(size, 22 + 65_535);
            byte[] tail = new byte[tailSize];
            long tailOffset = size - tail.length;
            file.seek(tailOffset);
            file.readFully(tail);
            int eocd = -1;
            for (int i = tail.length - 22; i >= 0; i--) {
                // 0x06054b50 is the record's signature. Its comment length at +20 must reach
                // exactly the end of the file. With no comment, the match is at tail.length - 22.
                if (u32(tail, i) == 0x06054b50L && i + 22 + u16(tail, i + 20) == tail.length) {
                    eocd = i;
                    break;
                }
            }
            // The disk numbers at +4 and +6 must both be 0.
            if (eocd < 0 || u16(tail, eocd + 4) != 0 || u16(tail, eocd + 6) != 0)
                throw new IOException("Unsupported multipart save archive.");
            int count = u16(tail, eocd + 10);
            long centralOffset = u32(tail, eocd + 16);
            long centralSize = u32(tail, eocd + 12);
            // +8 and +10 are the entry counts on this disk and in total, +12 is the directory size
            // and +16 its offset. ZIP64 placeholder values fail the count bound or the offset
            // equation.
            if (count < 1 || count > MAX_ENTRIES || count != u16(tail, eocd + 8)
                    || centralOffset + centralSize != tailOffset + eocd) {
                throw new IOException("Invalid or unsupported ZIP64 save archive.");
            }
            file.seek(centralOffset);
            byte[] header = new byte[46];
            for (int i = 0; i < count; i++) {
                file.readFully(header);
                if (u32(header, 0) != 0x02014b50L || (u16(header, 8) & 1) != 0)
                    throw new IOException("Invalid or encrypted save archive.");
                // Unix file type bits from the external attributes: only regular files and directories.
                int unixType = (int) (u32(header, 38) >>> 16) & 0170000;
                // 0 accepts archives that record no Unix mode. 0100000 is a regular file and
                // 040000 a directory.
                if (unixType != 0 && unixType != 0100000 && unixType != 040000)
                    throw new IOException("Save archives cannot contain symbolic links or special files.");
                int method = u16(header, 10);
                // Only stored (0) and deflated (8) entries are accepted.
                if (method != 0 && method != 8)
                    throw new IOException("Unsupported ZIP compression.");
                // The name, extra and comment lengths at +28, +30 and +32 follow the 46 fixed
                // bytes just read.
                long after = file.getFilePointer() + u16(header, 28) + u16(header, 30)
                        + u16(header, 32);
                if (after > centralOffset + centralSize)
                    throw new IOException("Invalid save archive directory.");
                file.seek(after);
            }
            // The headers must consume the central directory exactly, with no bytes left over.
            if (file.getFilePointer() != centralOffset + centralSize)
                throw new IOException("Invalid save archive directory size.");
        }
    }

    private static int u16(byte[] data, int offset) {
        // Little-endian unsigned, e.g. bytes 0x34, 0x12 give 0x1234.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long u32(byte[] data, int offset) {
        // The high half shifted by 16 can make the int negative, and toUnsignedLong restores the 0
        // to 4,294,967,295 range.
        return Integer.toUnsignedLong(u16(data, offset) | (u16(data, offset + 2) << 16));
    }
}
