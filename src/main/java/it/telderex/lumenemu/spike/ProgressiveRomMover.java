/*
 * Moves chosen top-level folders out of a document store into a directory inside the app's private
 * storage, one file at a time, and can pick up again after a crash. Inspection first builds a flat
 * inventory in pre-order: index 0 is the source root and every parent comes before its children.
 * Starting a job writes a CRC-protected header journal. Job.run then reloads the journal,
 * re-checks the source tree, creates folders, and copies each file through a staging folder,
 * optionally hashing it and deleting the source. Each step appends a checkpoint record before and
 * after the work, so a crash leaves a recoverable state. A per-journal file lock serializes run,
 * resume, completion and discard.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;

/** Crash-resumable transfer of selected game folders from a document tree into private storage. */
public final class ProgressiveRomMover {
    /** The maximum number of bytes written between free-space checks. */
    static final long SPACE_CHECK_INTERVAL_BYTES = 64L * 1024 * 1024;
    /**
     * Headroom kept free on top of every space requirement. It equals one check interval, so a 1
     * GiB need requires 1 GiB + 64 MiB usable.
     */
    private static final long RESERVE = SPACE_CHECK_INTERVAL_BYTES;
    /**
     * MAGIC must be the first int of every journal; readHeader and readJob reject any other value.
     * MAX_ENTRIES caps both the number of selected names and the inventory node count, at
     * inspection time and when a journal is read back.
     */
    private static final int MAGIC = 0x4C504D31, MAX_ENTRIES = 200_000;
    /**
     * Node progress states, in forward order; 0 means untouched. Checkpoints may repeat a state
     * but never lower it. Directories stop at COPIED, and files go past COPIED only when sources
     * are deleted. DELETE_INTENT is written just before the delete call, so a missing source in
     * that state is treated as already deleted.
     */
    private static final int COPYING = 1, COPIED = 2, DELETE_INTENT = 3, DELETED = 4;
    /**
     * The application context is kept rather than the caller's, so the mover does not hold on to a
     * shorter-lived component.
     */
    private final Context context;
    /**
     * Canonical no-backup directory plus "ProgressiveLibraryMoves". It holds "<id>.progress"
     * journals, their ".lock" files, "<id>.tmp" headers being written, and "<id>.discarded"
     * records.
     */
    private final Path journals;

    /**
     * The no-backup root is canonicalized so the journal path equals its real path, which
     * requireDirectory insists on for every later check.
     */
    public ProgressiveRomMover(Context context) throws IOException {
        this.context = context.getApplicationContext();
        Path noBackupRoot = this.context.getNoBackupFilesDir()
                .getCanonicalFile().toPath();
        journals = noBackupRoot.resolve("ProgressiveLibraryMoves");
        if (!Files.exists(journals, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(journals);
            // Syncing the parent makes the new directory entry durable before any journal is
            // written into it.
            syncDirectory(noBackupRoot);
        }
        requireDirectory(journals);
    }

    /**
     * The same signal goes to the store and into the Inspection, so cancelling it stops both the
     * listing and any job started from this inspection.
     */
    public Inspection inspect(Uri sourceRoot, Set<String> selected,
            CancellationSignal signal) throws IOException {
        return inspectStore(new DocumentLibraryMover.DocumentStore(
                context.getContentResolver(), sourceRoot, signal), selected,
                signal);
    }

    /**
     * The destination is checked to lie strictly inside private storage before any journal is
     * created.
     */
    public Job start(Inspection inspection, File destinationRoot,
            boolean verify, boolean deleteSources) throws IOException {
        return startInspection(inspection, privateRoot(destinationRoot),
                journals, verify, deleteSources);
    }

    /**
     * The lock is held only while the journal is parsed. The returned Job takes the lock again in
     * run, and any change made by another holder in between is picked up by refresh.
     */
    public Job resume(File destinationRoot, String id,
            CancellationSignal signal) throws IOException {
        Path destination = privateRoot(destinationRoot);
        Path journal = journalPath(journals, id);
        try (Locked lock = lock(journal)) {
            Header header = readHeader(journal);
            // Only the header is read first, so a journal for another private library fails with a
            // clear message before the source store is rebuilt from the recorded URI.
            if (!header.destination.equals(destination))
                throw new IOException(
                        "The transfer belongs to a different private library.");
            return readJob(journal, destination,
                    new DocumentLibraryMover.DocumentStore(
                            context.getContentResolver(), Uri.parse(
                                    header.source), signal), signal);
        }
    }

    /**
     * Returns false only when no active ".progress" file exists, so a disarmed ".discarded" record
     * alone counts as nothing pending. Taking the lock makes a running transfer surface as
     * "already running" rather than true.
     */
    public boolean hasPending(File destinationRoot,
            String id) throws IOException {
        Path destination = privateRoot(destinationRoot);
        Path journal = journalPath(journals, id);
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return false;
        try (Locked lock = lock(journal)) {
            if (!readHeader(journal).destination.equals(destination))
                throw new IOException(
                        "The transfer belongs to a different private library.");
        }
        return true;
    }

    /** Disarms an incomplete transfer by renaming its journal to a discard record. */
    public void beginDiscard(File destinationRoot, String id) throws IOException {
        // allowDeletedRoot is true here, so a transfer whose destination folder was already
        // removed can still be disarmed.
        beginDiscardRecord(privateRootPath(destinationRoot, true),
                journalPath(journals, id), this::validateDiscardRecord);
    }

    /**
     * Renaming the journal to its discard record is the disarming step: afterwards resume and
     * hasPending no longer find a ".progress" file. The call is idempotent. An already disarmed
     * record is only revalidated, and with neither file present only the directory sync runs. Both
     * files existing at once is refused.
     */
    private static void beginDiscardRecord(Path destination, Path journal,
            RecordValidator validator) throws IOException {
        try (Locked lock = lock(journal)) {
            Path discarded = discardedPath(journal);
            boolean active = Files.exists(journal, LinkOption.NOFOLLOW_LINKS);
            boolean disarmed = Files.exists(discarded, LinkOption.NOFOLLOW_LINKS);
            if (active && disarmed)
                throw new IOException("Conflicting transfer cancellation records.");
            if (active) {
                validator.validate(journal, destination);
                // The validator has already parsed the whole journal, so a damaged or foreign
                // record is never renamed. The move has no replace option, and the target was just
                // shown not to exist.
                Files.move(journal, discarded);
            } else if (disarmed) validator.validate(discarded, destination);
            // The sync makes the rename durable before callers act on the transfer being disarmed.
            syncDirectory(journal.getParent());
        }
    }

    /** Removes the discard record of a transfer that was already disarmed. */
    public void finishDiscard(File destinationRoot, String id) throws IOException {
        finishDiscardRecord(privateRootPath(destinationRoot, true),
                journalPath(journals, id), this::validateDiscardRecord);
    }

    /**
     * Refuses while an active journal still exists, so beginDiscard must have succeeded first.
     * With no record at all, only the directory sync runs.
     */
    private static void finishDiscardRecord(Path destination, Path journal,
            RecordValidator validator) throws IOException {
        try (Locked lock = lock(journal)) {
            Path discarded = discardedPath(journal);
            if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("The transfer has not been safely disarmed.");
            if (Files.exists(discarded, LinkOption.NOFOLLOW_LINKS)) {
                validator.validate(discarded, destination);
                Files.delete(discarded);
            }
            syncDirectory(journal.getParent());
        }
    }

    /**
     * Store-based variant: the validator parses the full journal against the given store's locator
     * and the destination, without a signal and without requiring the destination folder to exist.
     */
    static void beginDiscardStore(Path destination, Path journals, String id,
            DocumentLibraryMover.Store source) throws IOException {
        beginDiscardRecord(destination, journalPath(journals, id),
                (journal, root) -> readJob(journal, root, source, null, false));
    }

    static void finishDiscardStore(Path destination, Path journals, String id,
            DocumentLibraryMover.Store source) throws IOException {
        finishDiscardRecord(destination, journalPath(journals, id),
                (journal, root) -> readJob(journal, root, source, null, false));
    }

    /**
     * Pairs the lock with its channel so try-with-resources releases the lock and then closes the
     * channel, even when release throws.
     */
    private static final class Locked implements AutoCloseable {
        final FileChannel channel;
        final FileLock lock;

        Locked(FileChannel channel, FileLock lock) {
            this.channel = channel;
            this.lock = lock;
        }

        @Override
        public void close() throws IOException {
            try {
                lock.release();
            } finally {
                channel.close();
            }
        }
    }


    /**
     * For example "<id>.progress" becomes "<id>.discarded". journalPath only allows a UUID id, so
     * the suffix occurs once.
     */
    private static Path discardedPath(Path journal) {
        String name = journal.getFileName().toString()
                .replace(".progress", ".discarded");
        return journal.resolveSibling(name);
    }


    /**
     * The store is rebuilt from the header's source URI with no signal. Passing false lets a
     * record be validated after the destination folder is gone, while the header CRC and hierarchy
     * checks still run.
     */
    private void validateDiscardRecord(Path journal, Path destination)
            throws IOException {
        Header header = readHeader(journal);
        if (!header.destination.equals(destination))
            throw new IOException(
                    "The transfer belongs to a different private library.");
        readJob(journal, destination, new DocumentLibraryMover.DocumentStore(
                context.getContentResolver(), Uri.parse(header.source), null),
                null, false);
    }


    /** Removes the journal after validating the completed transfer. */
    public void complete(Job job) throws IOException {
        // The job's journal must sit in this mover's journal directory, and its destination is
        // revalidated as a private root before the journal can be removed.
        if (job == null || !job.journal.getParent().equals(journals))
            throw new IOException("Invalid transfer job.");
        privateRoot(job.destination.toFile());
        completeJob(job);
    }

    private Path privateRoot(File file) throws IOException {
        return privateRootPath(file, false);
    }

    /**
     * Accepts only absolute, already-normalized paths strictly below the canonical files directory
     * or no-backup directory. For example, filesDir/roms passes but filesDir itself does not. When
     * allowDeletedRoot is set, the walk moves up to the nearest existing ancestor, and that
     * ancestor must be a real, link-free directory.
     */
    private Path privateRootPath(File file, boolean allowDeletedRoot)
            throws IOException {
        if (file == null) throw new IOException(
                "The private transfer destination is unavailable.");
        Path path = file.toPath();
        Path filesDir = context.getFilesDir().getCanonicalFile().toPath();
        Path noBackupDir = context.getNoBackupFilesDir().getCanonicalFile().toPath();
        // A path is rejected when it is outside or equal to both roots, so being strictly inside
        // either one is enough.
        if (!path.isAbsolute() || !path.equals(path.normalize())
                || ((!path.startsWith(filesDir) || path.equals(filesDir))
                && (!path.startsWith(noBackupDir) || path.equals(noBackupDir))))
            throw new IOException(
                    "The transfer destination must be inside Lumen's private storage.");
        Path existing = path;
        if (allowDeletedRoot) {
            while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS))
                existing = existing.getParent();
        }
        requireDirectory(existing);
        return path;
    }

    /**
     * Names are validated, and case-insensitive duplicates such as "Game" and "game" are refused.
     * The TreeSet gives a deterministic sorted order, which the journal header relies on. The walk
     * starts at depth 0 with parent -1, so the root becomes node 0.
     */
    static Inspection inspectStore(DocumentLibraryMover.Store source,
            Set<String> selected, CancellationSignal signal) throws IOException {
        if (selected == null || selected.isEmpty()
                || selected.size() > MAX_ENTRIES)
            throw new IOException("Choose at least one game to transfer.");
        TreeSet<String> sorted = new TreeSet<>();
        Set<String> caseKeys = new HashSet<>();
        for (String name : selected) {
            DocumentTreeImporter.validateName(name);
            if (!caseKeys.add(name.toLowerCase(Locale.ROOT)))
                throw new IOException("The selected game names conflict.");
            sorted.add(name);
        }
        DocumentLibraryMover.Entry root = source.stat(source.root());
        if (root == null || !root.directory)
            throw new IOException("The selected source folder is unavailable.");
        ArrayList<Node> nodes = new ArrayList<>();
        // The same id set is shared across the whole walk, so a document reachable twice (an alias
        // or loop) fails the inventory.
        collect(source, root, "", -1, nodes, new HashSet<>(), 0, sorted);
        return new Inspection(source, nodes,
                Collections.unmodifiableSet(sorted), signal);
    }

    /**
     * Depth-first, pre-order: a node's index is taken before its children are visited, so every
     * parent index is smaller than its children's, which readJob later enforces. The selection
     * filter applies only at the root. There, unselected children are skipped and selected ones
     * must be folders. Deeper levels pass null and include everything. Limits are: non-empty id up
     * to 8192 chars, unique ids, depth 64, relative path 3500 chars, and MAX_ENTRIES nodes.
     */
    private static void collect(DocumentLibraryMover.Store source,
            DocumentLibraryMover.Entry entry, String relative, int parent,
            List<Node> nodes, Set<String> ids, int depth,
            Set<String> selected) throws IOException {
        source.check();
        if (entry.id == null || entry.id.isEmpty()
                || entry.id.length() > 8_192 || !ids.add(entry.id)
                || nodes.size() >= MAX_ENTRIES || depth > 64
                || relative.length() > 3_500)
            throw new IOException(
                    "The selected games exceed the supported inventory limits.");
        int index = nodes.size();
        nodes.add(new Node(entry, relative, parent));
        if (!entry.directory) return;
        List<DocumentLibraryMover.Entry> children = checkedChildren(source, entry.id);
        Set<String> remaining = selected == null ? null
                : new HashSet<>(selected);
        for (DocumentLibraryMover.Entry child : children) {
            if (remaining != null) {
                // remove returns false for an unselected name, so the child is skipped. It also
                // consumes each selected name once, so leftovers show what was not found.
                if (!remaining.remove(child.name)) continue;
                if (!child.directory)
                    throw new IOException(
                            "Only complete game folders can be transferred.");
            }
            // Relative paths always use "/" and start below the root, for example
            // "Game/disc/track.bin".
            String childRelative = relative.isEmpty() ? child.name
                    : relative + "/" + child.name;
            collect(source, child, childRelative, index, nodes, ids,
                    depth + 1, null);
        }
        // A leftover name means the selected folder is not among the root's current children.
        if (remaining != null && !remaining.isEmpty())
            throw new IOException(
                    "A selected game is unavailable. Choose the games again.");
    }

    /**
     * Sibling names must be valid and distinct ignoring case, and ids must be non-null and
     * distinct. The list is then sorted by exact name so repeated listings produce the same
     * inventory order.
     */
    private static List<DocumentLibraryMover.Entry> checkedChildren(
            DocumentLibraryMover.Store source,
            String id) throws IOException {
        List<DocumentLibraryMover.Entry> children = source.children(id);
        Set<String> names = new HashSet<>(), ids = new HashSet<>();
        for (DocumentLibraryMover.Entry child : children) {
            DocumentTreeImporter.validateName(child.name);
            if (!names.add(child.name.toLowerCase(Locale.ROOT))
                    || child.id == null || !ids.add(child.id))
                throw new IOException(
                        "The source contains conflicting names or document aliases.");
        }
        children.sort(Comparator.comparing(entry -> entry.name));
        return children;
    }

    /**
     * Top-level folders (parent 0) must not collide, ignoring case, with anything already in the
     * destination. When deleting, every file must be deletable before anything starts. The space
     * preflight asks for the largest file plus reserve when deleting, and the whole total plus
     * reserve when only copying.
     */
    static Job startInspection(Inspection inspection, Path destination,
            Path journals, boolean verify, boolean deleteSources) throws IOException {
        if (inspection == null)
            throw new IOException("Choose games before starting a transfer.");
        requireDirectory(destination);
        requireDirectory(journals);
        inspection.source.check();
        Set<String> existing = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(destination)) {
            for (Path item : stream)
                existing.add(item.getFileName().toString()
                        .toLowerCase(Locale.ROOT));
        }
        for (Node node : inspection.nodes) {
            if (node.parent == 0 && existing.contains(
                    node.entry.name.toLowerCase(Locale.ROOT)))
                throw new IOException(
                        "A selected game is already present in the private destination.");
            if (deleteSources && !node.entry.directory
                    && !inspection.source.canDelete(node.entry))
                throw new IOException(
                        "The source does not allow deleting these files. Disable source deletion to copy them.");
        }
        requireSpace(destination, deleteSources
                ? inspection.getLargestFileBytes()
                : inspection.getTotalBytes());
        String id = UUID.randomUUID().toString();
        List<Node> nodes = new ArrayList<>();
        // Fresh nodes start at state 0, so the job's progress never changes the Inspection's own
        // node objects.
        for (Node node : inspection.nodes)
            nodes.add(new Node(node.entry, node.relative, node.parent));
        Job job = new Job(inspection.source, destination, journalPath(journals, id),
                nodes, inspection.selected, inspection.signal, verify, deleteSources);
        // The tree is rechecked against the live source before any journal exists, so a change
        // since inspection stops the start cleanly.
        verifySource(job);
        byte[] header = headerBytes(job);
        // The header goes to a ".tmp" file that is forced and then atomically renamed, so a
        // ".progress" file always holds a complete header. CREATE_NEW fails if a leftover with the
        // same id exists.
        Path pending = job.journal.resolveSibling(id + ".tmp");
        try (FileChannel channel = FileChannel.open(pending,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            writeAll(channel, ByteBuffer.wrap(header));
            channel.force(true);
        }
        Files.move(pending, job.journal, StandardCopyOption.ATOMIC_MOVE);
        syncDirectory(journals);
        // journalBytes marks where the first checkpoint will be appended.
        job.journalBytes = header.length;
        return job;
    }

    /**
     * In state 0 the folder must not exist yet, and COPYING is recorded before creating it. After
     * a crash, COPYING therefore allows a folder this job already made. The new folder and its
     * parent are synced before COPIED is written. At COPIED it only has to still be a real
     * directory.
     */
    private static void createDirectory(Job job, int index) throws IOException {
        Node node = job.nodes.get(index);
        Path path = destination(job, node);
        if (node.state == COPIED) {
            requireDirectory(path);
            return;
        }
        if (node.state == 0) {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("A destination folder appeared during the transfer.");
            checkpoint(job, index, COPYING);
        }
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS))
            Files.createDirectory(path);
        requireDirectory(path);
        syncDirectory(path);
        syncDirectory(path.getParent());
        checkpoint(job, index, COPIED);
    }

    /**
     * The source entry is compared with a fresh stat before and after reading. Data is written to
     * "<index>.part" in the staging folder and moved into place only after all checks pass. In
     * state 0 neither the target nor the part file may exist, and COPYING is recorded before
     * either is created. A retry can then delete leftovers as its own. Progress reports
     * completedBytes + copied, for example 100 + 30 as 130.
     */
    private static void copyFile(Job job, int index, long completedBytes,
            long totalBytes, ProgressListener listener) throws IOException {
        phase(listener, Phase.COPYING);
        Node node = job.nodes.get(index);
        same(node.entry, job.source.stat(node.entry.id));
        requireDirectory(staging(job));
        Path destination = destination(job, node);
        Path staged = staging(job).resolve(index + ".part");
        if (node.state == 0) {
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                    || Files.exists(staged, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("A destination file already exists.");
            checkpoint(job, index, COPYING);
        } else {
            // Roll back any output left by an interrupted attempt.
            removeOwnedFile(destination);
            removeOwnedFile(staged);
        }
        // An unknown (negative) size is budgeted as 0 up front; later chunks still reprobe free
        // space as needed.
        SpaceBudget budget = new SpaceBudget(job.destination, node.entry.size);
        MessageDigest sourceDigest = job.verify ? sha256() : null;
        long copied = 0;
        try (InputStream input = job.source.open(node.entry.id);
             FileChannel output = FileChannel.open(staged,
                     StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                     LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[256 * 1_024];
            // Counts consecutive zero-length reads; the 17th in a row aborts instead of spinning.
            int empty = 0;
            while (true) {
                check(job);
                int read = input.read(buffer);
                if (read < 0) break;
                if (read == 0) {
                    if (++empty > 16)
                        throw new IOException("The source stopped returning data.");
                    continue;
                }
                empty = 0;
                budget.beforeWrite(read);
                writeAll(output, ByteBuffer.wrap(buffer, 0, read));
                if (sourceDigest != null) sourceDigest.update(buffer, 0, read);
                // addExact throws rather than wrapping if the byte count overflows.
                copied = Math.addExact(copied, read);
                if (listener != null)
                    listener.onProgress(completedBytes + copied, totalBytes);
            }
            output.force(true);
        }
        same(node.entry, job.source.stat(node.entry.id));
        // A negative recorded size means unknown, so only a known size is compared with the bytes
        // read.
        if (node.entry.size >= 0 && copied != node.entry.size)
            throw new IOException("The source file was incomplete or changed size.");
        if (Files.size(staged) != copied)
            throw new IOException("The private file was not written completely.");
        node.bytes = copied;
        // With verification off the digest stays null, and the checkpoint records a digest length
        // of 0.
        node.digest = sourceDigest == null ? null : sourceDigest.digest();
        if (job.verify) {
            phase(listener, Phase.VERIFYING);
            // Both the staged copy and a second read of the source must match the digest taken
            // while copying, with the same byte count.
            requireHash(staged, node.digest, copied, job);
            requireSourceHash(job, node);
        }
        check(job);
        // The move has no replace option, so a file that appeared at the target makes it fail
        // instead of being overwritten.
        Files.move(staged, destination);
        syncDirectory(destination.getParent());
        syncDirectory(staged.getParent());
        // The COPIED record carries the byte count and digest set just above, which later
        // validation and deletion rely on.
        checkpoint(job, index, COPIED);
    }

    /**
     * verifiedAfterCopy is true when this same run just copied the file, so copyFile already
     * rehashed the source when verifying. The order is fixed: check permission, optionally rehash,
     * look the source up again, check the private copy, record DELETE_INTENT, delete, record
     * DELETED. A source that is gone with DELETE_INTENT already recorded is taken as deleted
     * before a crash. A source that is gone without it fails in same.
     */
    private static void deleteSource(Job job, int index,
            boolean verifiedAfterCopy) throws IOException {
        Node node = job.nodes.get(index);
        DocumentLibraryMover.Entry source = findSourceChild(job, node);
        if (source == null && node.state == DELETE_INTENT) {
            validateDestination(job, node, job.verify);
            checkpoint(job, index, DELETED);
            return;
        }
        same(node.entry, source);
        if (!job.source.canDelete(source))
            throw new IOException(
                    "Permission to delete the source was revoked. The private file and transfer record are preserved.");
        if (job.verify && !verifiedAfterCopy) requireSourceHash(job, node);
        // Never delete after hashing an old source document and then finding a replacement.
        same(node.entry, findSourceChild(job, node));
        validateDestination(job, node, false);
        check(job);
        checkpoint(job, index, DELETE_INTENT);
        job.source.deleteFile(source);
        checkpoint(job, index, DELETED);
    }

    /**
     * Builds the id chain from root to node by following parent indices until the root's -1; node
     * 5 under 2 under 0 gives [id0, id2, id5]. If the store rejects path lookup, the parent's
     * checked children are scanned for the same id. Returns null when nothing matches.
     */
    private static DocumentLibraryMover.Entry findSourceChild(Job job, Node node)
            throws IOException {
        List<String> path = new ArrayList<>();
        path.add(node.entry.id);
        for (int parent = node.parent; parent >= 0;
             parent = job.nodes.get(parent).parent)
            path.add(job.nodes.get(parent).entry.id);
        Collections.reverse(path);
        try {
            return job.source.findChild(Collections.unmodifiableList(path));
        } catch (UnsupportedOperationException ignored) {
            // The store cannot look up by path; scan the parent's children instead.
        }
        String parentId = job.nodes.get(node.parent).entry.id;
        for (DocumentLibraryMover.Entry child : checkedChildren(job.source, parentId))
            if (node.entry.id.equals(child.id)) return child;
        return null;
    }

    /**
     * Planned nodes are grouped by parent index and id, and each planned folder's current listing
     * is compared with them. At the root, unselected entries are ignored unless one equals a
     * selected name ignoring case. Every current child must be planned, not yet DELETED, and
     * unchanged. Planned children that are missing are allowed only for files already at
     * DELETE_INTENT or later when deleting sources.
     */
    private static void verifySource(Job job) throws IOException {
        same(job.nodes.get(0).entry, job.source.stat(job.source.root()));
        Map<Integer, Map<String, Node>> byParent = new HashMap<>();
        for (int i = 1; i < job.nodes.size(); i++) {
            Node child = job.nodes.get(i);
            byParent.computeIfAbsent(child.parent, ignored -> new HashMap<>())
                    .put(child.entry.id, child);
        }
        for (int i = 0; i < job.nodes.size(); i++) {
            Node folder = job.nodes.get(i);
            if (!folder.entry.directory) continue;
            Map<String, Node> expected = new HashMap<>(byParent.getOrDefault(
                    i, Collections.emptyMap()));
            for (DocumentLibraryMover.Entry child : checkedChildren(
                    job.source, folder.entry.id)) {
                if (i == 0 && !job.selected.contains(child.name)) {
                    // Fail closed if a selected folder changes its document-name case.
                    for (String selectedName : job.selected)
                        if (selectedName.equalsIgnoreCase(child.name))
                            throw new IOException("A selected game folder changed its name.");
                    continue;
                }
                Node planned = expected.remove(child.id);
                if (planned == null || planned.state == DELETED)
                    throw new IOException("The selected source tree changed. The transfer was paused.");
                same(planned.entry, child);
            }
            for (Node removed : expected.values()) {
                // A file whose deletion was already recorded may be gone.
                if (!removed.entry.directory && job.deleteSources && removed.state >= DELETE_INTENT)
                    continue;
                throw new IOException(
                        "An untransferred source file is missing. The transfer was paused.");
            }
        }
    }

    /**
     * Files must match id, name, type, size and modified time. Directories are compared only by
     * id, name and type, since their size and time change as children come and go. A null entry
     * always fails.
     */
    private static void same(DocumentLibraryMover.Entry expected,
            DocumentLibraryMover.Entry actual) throws IOException {
        if (actual == null || !expected.id.equals(actual.id)
                || !expected.name.equals(actual.name)
                || expected.directory != actual.directory
                || !expected.directory && (expected.size != actual.size
                || expected.modified != actual.modified))
            throw new IOException("A source file changed. The transfer was paused.");
    }

    /**
     * Attributes are read without following links. The target must be a regular file whose size
     * equals the recorded byte count, and optionally its full hash must match too.
     */
    private static void validateDestination(Job job, Node node,
            boolean verifyDigest) throws IOException {
        Path destination = destination(job, node);
        BasicFileAttributes attributes = Files.readAttributes(destination,
                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile() || attributes.size() != node.bytes)
            throw new IOException("A transferred private file is unavailable or changed.");
        if (verifyDigest) requireHash(destination, node.digest, node.bytes, job);
    }

    /**
     * Reopens the source and checks it against the digest and byte count recorded when it was
     * copied.
     */
    private static void requireSourceHash(Job job, Node node) throws IOException {
        try (InputStream input = job.source.open(node.entry.id)) {
            requireHash(input, node.digest, node.bytes, job);
        }
    }

    private static void requireHash(Path path, byte[] expected, long expectedBytes,
            Job job) throws IOException {
        try (InputStream input = Files.newInputStream(path,
                LinkOption.NOFOLLOW_LINKS)) {
            requireHash(input, expected, expectedBytes, job);
        }
    }

    /**
     * A missing digest fails at once. Only cancellation is checked per chunk, and a null job skips
     * even that. As with copying, 17 consecutive empty reads abort. Both the total length and the
     * SHA-256 must match.
     */
    private static void requireHash(InputStream input, byte[] expected,
            long expectedBytes, Job job) throws IOException {
        if (expected == null)
            throw new IOException("The transfer checksum is missing.");
        MessageDigest digest = sha256();
        byte[] buffer = new byte[256 * 1_024];
        long total = 0;
        int empty = 0;
        while (true) {
            if (job != null) checkCancellation(job);
            int read = input.read(buffer);
            if (read < 0) break;
            if (read == 0) {
                if (++empty > 16) throw new IOException(
                        "A file stopped returning data during verification.");
                continue;
            }
            empty = 0;
            digest.update(buffer, 0, read);
            total += read;
        }
        if (total != expectedBytes || !Arrays.equals(expected, digest.digest()))
            throw new IOException(
                    "Integrity verification failed. The source file was preserved.");
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so failing here points to a broken
     * runtime rather than a recoverable error.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Cancellation is checked first, then the store's own check.
     */
    private static void check(Job job) throws IOException {
        checkCancellation(job);
        job.source.check();
    }

    /**
     * Either the signal or a thread interrupt stops the job. Progress up to the last checkpoint
     * stays in the journal for a later resume.
     */
    private static void checkCancellation(Job job) throws IOException {
        if ((job.signal != null && job.signal.isCanceled())
                || Thread.currentThread().isInterrupted())
            throw new IOException("Transfer paused. Resume it to continue.");
    }

    /**
     * Unknown sizes count as 0, so with such files the reported progress can exceed this total.
     */
    private static long total(Job job) {
        long total = 0;
        for (Node node : job.nodes)
            if (!node.entry.directory) total += Math.max(0, node.entry.size);
        return total;
    }

    /**
     * Counts recorded bytes of files at COPIED or later, which is how a resumed run's progress
     * starts where the last one stopped.
     */
    private static long transferred(Job job) {
        long total = 0;
        for (Node node : job.nodes)
            if (!node.entry.directory && node.state >= COPIED)
                total += node.bytes;
        return total;
    }

    /**
     * A per-job folder named ".lumen-transfer-<id>" in the destination root, so part files of
     * different jobs never share names.
     */
    private static Path staging(Job job) {
        return job.destination.resolve(".lumen-transfer-" + job.getId());
    }

    /**
     * Rejects relatives that change under normalization (for example ones containing "..") or that
     * leave the root. It then walks from the target up to the root, refusing a symbolic link at
     * any level, including the target itself.
     */
    private static Path destination(Job job, Node node) throws IOException {
        Path path = job.destination.resolve(node.relative);
        if (!path.equals(path.normalize()) || !path.startsWith(job.destination))
            throw new IOException("Unsafe private transfer path.");
        Path scan = path;
        while (scan != null && scan.startsWith(job.destination)) {
            if (Files.isSymbolicLink(scan))
                throw new IOException("A private transfer path contains a symbolic link.");
            scan = scan.getParent();
        }
        requireDirectory(job.destination);
        return path;
    }

    /**
     * A missing file is fine. Anything that is not a regular file, such as a directory or link,
     * causes a failure rather than a deletion.
     */
    private static void removeOwnedFile(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("An interrupted private file changed type.");
        Files.delete(path);
        syncDirectory(path.getParent());
    }

    /**
     * The toRealPath equality also rejects links in any ancestor, which is why callers pass
     * canonical paths.
     */
    private static void requireDirectory(Path path) throws IOException {
        if (!path.isAbsolute() || !path.equals(path.normalize())
                || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                || !path.equals(path.toRealPath()))
            throw new IOException(
                    "The private transfer directory is unavailable or contains a symbolic link.");
    }

    /**
     * Forcing a read-only channel on a directory flushes its entries. It is used after every
     * create, move and delete that a later step depends on.
     */
    private static void syncDirectory(Path directory) throws IOException {
        requireDirectory(directory);
        try (FileChannel channel = FileChannel.open(directory,
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
    }

    private static void requireSpace(Path directory, long neededBytes)
            throws IOException {
        // Guards neededBytes + RESERVE against overflow before comparing; needing 1 GiB requires
        // at least 1 GiB + 64 MiB usable.
        if (neededBytes < 0 || neededBytes > Long.MAX_VALUE - RESERVE
                || directory.toFile().getUsableSpace()
                < neededBytes + RESERVE)
            throw new IOException(
                    "Not enough free private space for the next file. Free space and resume the transfer.");
    }

    private static void phase(ProgressListener listener, Phase phase) {
        if (listener != null) listener.onPhase(phase);
    }

    /**
     * A channel write may take only part of the buffer, so it is repeated until the buffer is
     * drained.
     */
    private static void writeAll(FileChannel channel, ByteBuffer buffer)
            throws IOException {
        while (buffer.hasRemaining()) channel.write(buffer);
    }

    /**
     * Only the lowercase canonical UUID form is accepted, so an id can never hold separators or
     * other path parts.
     */
    private static Path journalPath(Path journals, String id) throws IOException {
        if (id == null || !id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-"
                + "[0-9a-f]{4}-[0-9a-f]{12}"))
            throw new IOException("Invalid transfer identifier.");
        return journals.resolve(id + ".progress");
    }

    /**
     * The header holds: magic, source locator, destination, options, selected names in sorted
     * order, then each node's entry fields, relative path and parent. A CRC32 of all those bytes
     * is appended. The bytes depend only on the Job, so readJob can rebuild them and compare the
     * CRC. writeUTF throws for any string over 65535 encoded bytes.
     */
    private static byte[] headerBytes(Job job) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MAGIC);
        out.writeUTF(job.source.locator());
        out.writeUTF(job.destination.toString());
        out.writeBoolean(job.verify);
        out.writeBoolean(job.deleteSources);
        out.writeInt(job.selected.size());
        for (String name : job.selected) out.writeUTF(name);
        out.writeInt(job.nodes.size());
        for (Node node : job.nodes) {
            out.writeUTF(node.entry.id);
            out.writeUTF(node.entry.name);
            out.writeBoolean(node.entry.directory);
            out.writeLong(node.entry.size);
            out.writeLong(node.entry.modified);
            out.writeInt(node.entry.flags);
            out.writeUTF(node.relative);
            out.writeInt(node.parent);
        }
        out.flush();
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        // The cast keeps the low 32 bits of the CRC, and readJob compares the same cast form.
        out.writeInt((int) crc.getValue());
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The journal must be a regular, non-linked file no larger than 512 MiB before it is opened.
     */
    private static DataInputStream journalInput(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > 512L * 1024L * 1024L)
            throw new IOException("Invalid transfer journal.");
        return new DataInputStream(new BufferedInputStream(
                Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)));
    }

    /**
     * Reads only the magic, source locator and destination; none of the rest is checked here.
     */
    private static Header readHeader(Path path) throws IOException {
        try (DataInputStream input = journalInput(path)) {
            if (input.readInt() != MAGIC)
                throw new IOException("Invalid transfer journal version.");
            return new Header(input.readUTF(), new File(input.readUTF()).toPath());
        }
    }

    static Job resumeStore(Path destination, Path journalDirectory, String id,
            DocumentLibraryMover.Store source, CancellationSignal signal)
            throws IOException {
        // The lock is held only while parsing; the returned job locks again when run.
        Path journal = journalPath(journalDirectory, id);
        try (Locked lock = lock(journal)) {
            return readJob(journal, destination, source, signal);
        }
    }

    private static Job readJob(Path path, Path destination,
            DocumentLibraryMover.Store source, CancellationSignal signal)
            throws IOException {
        return readJob(path, destination, source, signal, true);
    }

    /**
     * The magic, source locator and destination must match. Selection names must be valid and
     * distinct, ignoring case. Node 0 must be a directory root with parent -1 and an empty path.
     * Every other node needs an earlier directory parent and a path equal to parent path + "/" +
     * name. Top-level nodes must be folders whose names equal the selection exactly.
     */
    private static Job readJob(Path path, Path destination,
            DocumentLibraryMover.Store source, CancellationSignal signal,
            boolean requireExistingDestination) throws IOException {
        if (requireExistingDestination) requireDirectory(destination);
        try (DataInputStream input = journalInput(path)) {
            if (input.readInt() != MAGIC
                    || !input.readUTF().equals(source.locator())
                    || !input.readUTF().equals(destination.toString()))
                throw new IOException("The transfer storage does not match its journal.");
            boolean verify = input.readBoolean(), deleteSources = input.readBoolean();
            int selectedCount = input.readInt();
            if (selectedCount < 1 || selectedCount > MAX_ENTRIES)
                throw new IOException("Invalid transfer selection.");
            TreeSet<String> selected = new TreeSet<>();
            Set<String> caseKeys = new HashSet<>();
            for (int i = 0; i < selectedCount; i++) {
                String name = input.readUTF();
                DocumentTreeImporter.validateName(name);
                if (!selected.add(name) || !caseKeys.add(name.toLowerCase(Locale.ROOT)))
                    throw new IOException("Invalid transfer selection.");
            }
            int count = input.readInt();
            if (count < 1 || count > MAX_ENTRIES)
                throw new IOException("Invalid transfer inventory.");
            List<Node> nodes = new ArrayList<>();
            Set<String> ids = new HashSet<>(), roots = new HashSet<>();
            for (int i = 0; i < count; i++) {
                DocumentLibraryMover.Entry entry = new DocumentLibraryMover.Entry(
                        input.readUTF(), input.readUTF(), input.readBoolean(),
                        input.readLong(), input.readLong(), input.readInt());
                String relative = input.readUTF();
                int parent = input.readInt();
                if (!ids.add(entry.id) || (i == 0 ? parent != -1
                        || !relative.isEmpty() || !entry.directory
                        : parent < 0 || parent >= i
                        || !nodes.get(parent).entry.directory))
                    throw new IOException("Invalid transfer inventory hierarchy.");
                if (i != 0) {
                    DocumentTreeImporter.validateName(entry.name);
                    if (!relative.equals(nodes.get(parent).relative.isEmpty()
                            ? entry.name : nodes.get(parent).relative + "/" + entry.name))
                        throw new IOException("Unsafe transfer inventory path.");
                    if (parent == 0 && (!entry.directory
                            || !roots.add(entry.name)))
                        throw new IOException("Invalid transferred game.");
                }
                nodes.add(new Node(entry, relative, parent));
            }
            if (!roots.equals(selected))
                throw new IOException("The transfer selection changed.");
            Job job = new Job(source, destination, path, nodes,
                    Collections.unmodifiableSet(selected), signal, verify,
                    deleteSources);
            byte[] header = headerBytes(job);
            // Comparing with a CRC rebuilt from the parsed job catches any changed header field,
            // not just damaged bytes.
            if (input.readInt() != ByteBuffer.wrap(header, header.length - 4, 4)
                    .getInt())
                throw new IOException("Damaged transfer header. No source files were removed.");
            job.journalBytes = header.length;
            // Checkpoint records follow as [length int][payload][CRC int]. A clean end of file
            // ends the loop, and a record cut short by a crash is dropped. A complete record with
            // a bad CRC fails the whole read.
            while (true) {
                int len;
                try {
                    len = input.readInt();
                } catch (EOFException end) {
                    break;
                }
                // The largest valid payload is 4 + 1 + 8 + 1 + 32 = 46 bytes, well within 128.
                if (len < 1 || len > 128)
                    throw new IOException("Invalid transfer checkpoint length.");
                byte[] record;
                int crcValue;
                try {
                    record = new byte[len];
                    input.readFully(record);
                    crcValue = input.readInt();
                } catch (EOFException partialFinalRecord) {
                    // Only the checkpoint currently being appended may be cut off.
                    break;
                }
                CRC32 crc = new CRC32();
                crc.update(record);
                if ((int) crc.getValue() != crcValue)
                    throw new IOException("Damaged transfer checkpoint.");
                try (DataInputStream data = new DataInputStream(
                        new ByteArrayInputStream(record))) {
                    int index = data.readInt(), state = data.readUnsignedByte();
                    long bytes = data.readLong();
                    int digestLen = data.readUnsignedByte();
                    // The index must not be 0 (the root), the state must be COPYING to DELETED,
                    // the byte count non-negative, and the digest length 0 or 32.
                    if (index < 1 || index >= count || state < COPYING
                            || state > DELETED || bytes < 0
                            || digestLen != 0 && digestLen != 32)
                        throw new IOException("Invalid transfer checkpoint.");
                    Node node = nodes.get(index);
                    // States may repeat but never go back. Directories and copy-only jobs stop at
                    // COPIED.
                    if (state < node.state || node.entry.directory && state > COPIED
                            || !deleteSources && state > COPIED)
                        throw new IOException("Invalid transfer checkpoint state.");
                    node.state = state;
                    node.bytes = bytes;
                    node.digest = digestLen == 0 ? null : new byte[digestLen];
                    if (node.digest != null) data.readFully(node.digest);
                    // With verification on, a copied file must carry its 32-byte digest or it
                    // could never be checked again.
                    if (verify && !node.entry.directory && state >= COPIED
                            && digestLen != 32)
                        throw new IOException("Missing transfer checksum.");
                    if (data.read() != -1)
                        throw new IOException("Invalid transfer checkpoint trailer.");
                }
                // A record with a digest adds 46 + 8 = 54 bytes. journalBytes ends at the last
                // intact record, so the next checkpoint overwrites any torn tail.
                job.journalBytes += len + 8L;
            }
            return job;
        }
    }

    /**
     * Reloads state from disk under the caller's lock and replaces the node list in place, so
     * in-memory progress never runs ahead of the journal. Changed options or selection are
     * refused.
     */
    private static void refresh(Job job) throws IOException {
        Job current = readJob(job.journal, job.destination, job.source,
                job.signal);
        if (current.verify != job.verify
                || current.deleteSources != job.deleteSources
                || !current.selected.equals(job.selected))
            throw new IOException("The transfer options changed.");
        job.nodes.clear();
        job.nodes.addAll(current.nodes);
        job.journalBytes = current.journalBytes;
    }

    /**
     * The record holds the index, the new state, and the node's current bytes and digest, so these
     * must be set before a COPIED checkpoint. The file is cut back to journalBytes first, which
     * discards a torn tail. Memory is updated only after the force succeeds, so a failed write
     * leaves the node at its previous state.
     */
    private static void checkpoint(Job job, int index, int state)
            throws IOException {
        Node node = job.nodes.get(index);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(index);
        out.writeByte(state);
        out.writeLong(node.bytes);
        out.writeByte(node.digest == null ? 0 : node.digest.length);
        if (node.digest != null) out.write(node.digest);
        out.flush();
        byte[] data = bytes.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 8)
                .putInt(data.length).put(data).putInt((int) crc.getValue());
        ((Buffer) buffer).flip();
        // Drop anything after the last known record before appending.
        try (FileChannel channel = FileChannel.open(job.journal,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            channel.truncate(job.journalBytes);
            channel.position(job.journalBytes);
            writeAll(channel, buffer);
            channel.force(true);
        }
        job.journalBytes += data.length + 8L;
        node.state = state;
    }

    /**
     * Under the lock and after a refresh, each file must be at its final state with a private copy
     * of the recorded size. Only then is the journal deleted and the deletion synced. The ".lock"
     * file is left in place.
     */
    static void completeJob(Job job) throws IOException {
        try (Locked lock = lock(job.journal)) {
            refresh(job);
            if (!job.isComplete())
                throw new IOException("The transfer is not complete.");
            for (Node node : job.nodes) {
                if (node.entry.directory) continue;
                if (node.state != (job.deleteSources ? DELETED : COPIED))
                    throw new IOException("The transfer is not complete.");
                validateDestination(job, node, false);
            }
            Files.delete(job.journal);
            syncDirectory(job.journal.getParent());
        }
    }

    /**
     * The lock file "<id>.progress.lock" is created next to the journal if absent. tryLock does
     * not block. A null result means another process holds it, and OverlappingFileLockException
     * means this process does. Both become the same message, and the channel is closed on any
     * failure.
     */
    private static Locked lock(Path journal) throws IOException {
        FileChannel channel = FileChannel.open(journal.resolveSibling(
                journal.getFileName() + ".lock"), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        try {
            FileLock lock = channel.tryLock();
            if (lock == null)
                throw new IOException("This transfer is already running.");
            return new Locked(channel, lock);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            if (failure instanceof OverlappingFileLockException)
                throw new IOException("This transfer is already running.", failure);
            throw failure;
        }
    }

    /**
     * Holds just what readHeader extracts, enough to rebuild the store and check the destination.
     */
    private static final class Header {
        final String source;
        final Path destination;

        Header(String source, Path destination) {
            this.source = source;
            this.destination = destination;
        }
    }

    /**
     * Reported through onPhase; run may go through VERIFYING several times while walking files.
     */
    public enum Phase { COPYING, VERIFYING, FINALIZING }

    /** Receives progress of a running transfer. */
    @FunctionalInterface
    public interface ProgressListener {
        /**
         * completedBytes includes files finished before a resume. Because unknown sizes add 0 to
         * totalBytes, completedBytes can exceed it.
         */
        void onProgress(long completedBytes, long totalBytes);
        /**
         * Defaults to doing nothing, so a lambda listener only needs to handle progress.
         */
        default void onPhase(Phase phase) { }
    }

    @FunctionalInterface
    private interface RecordValidator {
        /**
         * Must throw if the record is damaged or belongs to another destination; the record is
         * renamed or deleted only after it returns.
         */
        void validate(Path journal, Path destination) throws IOException;
    }

    /**
     * entry is the source snapshot taken at inspection. relative is the "/"-joined path under the
     * destination root, and parent is an index into the node list, -1 for the root. state, bytes
     * and digest are the progress restored from checkpoints.
     */
    private static final class Node {
        final DocumentLibraryMover.Entry entry;
        final String relative;
        final int parent;
        int state;
        long bytes;
        byte[] digest;

        Node(DocumentLibraryMover.Entry entry, String relative, int parent) {
            this.entry = entry;
            this.relative = relative;
            this.parent = parent;
        }
    }

    public static final class Job {
        final DocumentLibraryMover.Store source;
        final Path destination;
        final Path journal;
        final List<Node> nodes;
        final Set<String> selected;
        final CancellationSignal signal;
        final boolean verify, deleteSources;
        /**
         * Byte offset just after the last intact journal record; checkpoint truncates to it and
         * appends there.
         */
        long journalBytes;

        Job(DocumentLibraryMover.Store source, Path destination, Path journal,
            List<Node> nodes, Set<String> selected, CancellationSignal signal,
            boolean verify, boolean deleteSources) {
            this.source = source; this.destination = destination; this.journal = journal;
            this.nodes = nodes; this.selected = selected; this.signal = signal;
            this.verify = verify; this.deleteSources = deleteSources;
        }

        public String getId() {
            // Strips the ".progress" suffix, giving back the UUID used as the job id.
            return journal.getFileName().toString().replace(".progress", "");
        }
        public boolean isVerificationEnabled() { return verify; }
        public boolean deletesSources() { return deleteSources; }
        public File getDestinationRoot() { return destination.toFile(); }

        /**
         * Node 0, the source root itself, is skipped. Files must be DELETED when deleting sources
         * and COPIED otherwise; directories must be COPIED.
         */
        public boolean isComplete() {
            synchronized (this) {
                for (int i = 1; i < nodes.size(); i++) {
                    Node node = nodes.get(i);
                    if (node.state != (!node.entry.directory && deleteSources
                            ? DELETED : COPIED)) return false;
                }
                return true;
            }
        }

        /**
         * Serialized both in-process and across processes, and restarted from the journal's state.
         * An already finished job only rechecks its private files (with hashes when verifying) and
         * reports progress. Otherwise the whole source tree is rechecked, the staging folder is
         * made sure of, and nodes are processed in index order, so each folder exists before its
         * contents.
         */
        public void run(ProgressListener listener) throws IOException {
            synchronized (this) {
                try (Locked ignored = lock(journal)) {
                    refresh(this);
                    checkCancellation(this);
                    if (isComplete()) {
                        phase(listener, verify ? Phase.VERIFYING : Phase.FINALIZING);
                        for (int i = 1; i < nodes.size(); i++) {
                            Node node = nodes.get(i);
                            if (node.entry.directory)
                                requireDirectory(destination(this, node));
                            else validateDestination(this, node, verify);
                        }
                        if (verify) phase(listener, Phase.FINALIZING);
                        if (listener != null)
                            listener.onProgress(transferred(this), total(this));
                        return;
                    }
                    check(this);
                    verifySource(this);
                    Path root = staging(this);
                    // The staging folder's creation is synced into the destination before part
                    // files are written there.
                    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
                        Files.createDirectory(root);
                        syncDirectory(destination);
                    }
                    requireDirectory(root);
                    long done = transferred(this), total = total(this);
                    phase(listener, Phase.COPYING);
                    for (int i = 1; i < nodes.size(); i++) {
                        check(this);
                        Node node = nodes.get(i);
                        if (node.entry.directory) {
                            createDirectory(this, i);
                        } else if (node.state == DELETED
                                || !deleteSources && node.state == COPIED) {
                            if (verify) phase(listener, Phase.VERIFYING);
                            validateDestination(this, node, verify);
                        } else {
                            // True when this run performs the copy; deleteSource then skips a
                            // second source hash.
                            boolean copied = node.state < COPIED;
                            if (copied) {
                                copyFile(this, i, done, total, listener);
                                // copyFile has just set node.bytes, so done grows by the bytes
                                // actually copied.
                                done += node.bytes;
                            } else {
                                if (verify) phase(listener, Phase.VERIFYING);
                                validateDestination(this, node, verify);
                            }
                            if (deleteSources) deleteSource(this, i, copied);
                            if (listener != null) listener.onProgress(done, total);
                        }
                    }
                    // Guards the final state after the loop, since every node must have reached
                    // its target state before finishing is reported.
                    if (!isComplete())
                        throw new IOException(
                                "The transfer has not finished all files.");
                    phase(listener, Phase.FINALIZING);
                } catch (OverlappingFileLockException concurrent) {
                    // Lock overlap within this process is reported the same way as a lock held by
                    // another process.
                    throw new IOException("This transfer is already running.",
                            concurrent);
                }
            }
        }
    }

    @FunctionalInterface
    interface SpaceProbe { long usableBytes(Path directory) throws IOException; }

    /** Checks free space before writes, at most every SPACE_CHECK_INTERVAL_BYTES bytes. */
    static final class SpaceBudget {
        private final Path destination;
        private final SpaceProbe probe;
        /**
         * Bytes that may still be written before free space is probed again.
         */
        private long remaining;

        /**
         * The first probe requires the file size (negative treated as 0) plus reserve to be free.
         */
        SpaceBudget(Path destination, long fileBytes) throws IOException {
            this(destination, fileBytes,
                    path -> path.toFile().getUsableSpace());
        }

        SpaceBudget(Path destination, long fileBytes, SpaceProbe probe)
                throws IOException {
            this.destination = destination;
            this.probe = probe;
            replenish(Math.max(0, fileBytes));
        }

        /**
         * Writes draw from remaining, and a chunk larger than what is left triggers a new probe.
         * With 1 GiB free, remaining becomes 64 MiB, which covers 256 chunks of 256 KiB before the
         * next probe.
         */
        void beforeWrite(int bytes) throws IOException {
            if (bytes < 0) throw new IOException("Invalid transfer write size.");
            long chunk = bytes;
            if (chunk > remaining) {
                replenish(chunk);
                // remaining can be below the chunk only when the chunk exceeds the 64 MiB
                // interval; replenish has already proven that much space exists.
                remaining = Math.max(remaining, chunk);
            }
            remaining -= chunk;
        }

        /**
         * Requires minimum + RESERVE usable, guarding the sum against overflow. The next allowance
         * is the smaller of 64 MiB and the usable space minus reserve.
         */
        private void replenish(long minimum) throws IOException {
            long usable = probe.usableBytes(destination);
            if (minimum < 0 || minimum > Long.MAX_VALUE - RESERVE
                    || usable < minimum + RESERVE) {
                throw new IOException(
                        "Not enough free private space for the next file. Free space and resume the transfer.");
            }
            remaining = Math.min(SPACE_CHECK_INTERVAL_BYTES, usable - RESERVE);
        }
    }

    public static final class Inspection {
        final DocumentLibraryMover.Store source;
        final List<Node> nodes;
        final Set<String> selected;
        final CancellationSignal signal;
        private final long total, largest;
        private final int files;
        private final boolean unknown;

        Inspection(DocumentLibraryMover.Store source, List<Node> nodes,
                   Set<String> selected, CancellationSignal signal)
                throws IOException {
            this.source = source; this.nodes = nodes;
            this.selected = selected; this.signal = signal;
            // addExact turns an overflowing total into an ArithmeticException, which is reported
            // below as too large a selection.
            try {
                long totalBytes = 0;
                long largestFile = 0;
                int count = 0;
                boolean unknownSize = false;
                for (Node node : nodes) {
                    if (!node.entry.directory) {
                        totalBytes =
                                Math.addExact(totalBytes, Math.max(0, node.entry.size));
                        // The raw size is used, so unknown (negative) sizes never raise the
                        // largest value. They still set the unknown flag and add 0 to the total.
                        largestFile = Math.max(largestFile, node.entry.size);
                        count++;
                        unknownSize |= node.entry.size < 0;
                    }
                }
                total = totalBytes;
                largest = largestFile;
                files = count;
                unknown = unknownSize;
            } catch (ArithmeticException overflow) {
                throw new IOException("The selected games exceed the supported size.",
                        overflow);
            }
        }

        /**
         * Counts unknown sizes as 0, so with hasUnknownSizes true the real amount can be larger.
         */
        public long getTotalBytes() { return total; }
        /** Strict-preflight uses the largest file because files are moved one at a time. */
        public long getLargestFileBytes() { return largest; }
        /**
         * Counts files only; folders, including the source root, are excluded.
         */
        public int getFileCount() { return files; }
        public boolean hasUnknownSizes() { return unknown; }
        /**
         * Returns the sorted, unmodifiable set built by inspectStore.
         */
        public Set<String> getSelectedFolderNames() { return selected; }
    }
}
