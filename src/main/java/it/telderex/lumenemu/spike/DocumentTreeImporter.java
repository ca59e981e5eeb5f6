/*
 * Snapshots a document-provider folder tree, checks its names, identifiers and size limits, and
 * then copies it into a new local folder. prepare walks the source once and builds a Plan holding
 * a tree of Nodes and the byte and file totals. copy can run only once per Plan. Before and after
 * each file it re-stats the source entry against the snapshot. At the end it re-lists the whole
 * tree, so any change to the source aborts the import. cancel may be called from another thread:
 * it sets a flag that every check reads and closes the stream being read.
 */
package it.telderex.lumenemu.spike;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class DocumentTreeImporter {
    /**
     * Headroom kept free beyond every request: requireSpace demands bytes + 64 MiB, so a 10 MiB
     * request needs at least 74 MiB usable.
     */
    static final long SPACE_RESERVE = 64L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 200_000;
    private static final int MAX_DEPTH = 64;
    /**
     * Measured in chars of the slash-joined path relative to the root, with the root itself at "".
     */
    private static final int MAX_PATH_LENGTH = 3_500;

    interface Source {
        List<Entry> children(String documentId) throws IOException;
        InputStream open(String documentId) throws IOException;
        Entry stat(String documentId) throws IOException;
        void checkCancelled() throws IOException;
    }

    interface Progress { void changed(long copied, long total); }

    /**
     * A negative size means the provider did not report one; such files are counted but not added
     * to the byte total.
     */
    static final class Entry {
        final String id, name;
        final boolean directory;
        final long size, modified;
        Entry(String id, String name, boolean directory, long size, long modified) {
            this.id = id;
            this.name = name;
            this.directory = directory;
            this.size = size;
            this.modified = modified;
        }

        /**
         * Compares every field, including size and modification time, so any metadata change to a
         * source entry counts as a change during import.
         */
        boolean same(Entry other) {
            return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && directory == other.directory && size == other.size && modified == other.modified;
        }
    }

    static final class Plan {
        final Source source;
        final Node root;
        final long totalBytes;
        final int fileCount;
        final boolean unknownSizes;
        /**
         * consumed makes copy single-use; cancelled is set only by cancel and is read by check.
         */
        final AtomicBoolean cancelled = new AtomicBoolean(), consumed = new AtomicBoolean();
        final Set<String> selectedRootNames;
        /**
         * Volatile so that cancel, running on another thread, sees the stream copyFile is
         * currently reading and can close it to unblock a pending read.
         */
        private volatile InputStream activeInput;
        Plan(Source source, Node root, long totalBytes, int fileCount, boolean unknownSizes,
             Set<String> selectedRootNames) {
            this.source = source;
            this.root = root;
            this.totalBytes = totalBytes;
            this.fileCount = fileCount;
            this.unknownSizes = unknownSizes;
            this.selectedRootNames = selectedRootNames;
        }
        String displayName() { return root.entry.name; }
        void cancel() {
            cancelled.set(true);
            InputStream input = activeInput;
            if (input != null) {
                try { input.close(); } catch (IOException ignored) { }
            }
        }
        /**
         * Called between steps of both the walk and the copy. It combines the Plan flag, thread
         * interruption and the Source's own cancellation signal.
         */
        void check() throws IOException {
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new IOException("Library import was cancelled.");
            }
            source.checkCancelled();
        }
    }

    /**
     * relative is the slash-joined path from the root. children keeps the name-sorted order from
     * checkedChildren, which verifyTree relies on for pairwise comparison.
     */
    private static final class Node {
        final Entry entry;
        final List<Node> children = new ArrayList<>();
        final String relative;
        Node(Entry entry, String relative) { this.entry = entry; this.relative = relative; }
    }

    static Plan prepare(Source source, String rootId) throws IOException {
        return prepare(source, rootId, null);
    }

    /**
     * A non-null selection limits the copy to those direct children of the root; null copies
     * everything. An empty or oversized selection is rejected before any provider call.
     */
    static Plan prepare(Source source, String rootId, Set<String> selectedRootNames) throws IOException {
        Set<String> selected = null;
        if (selectedRootNames != null) {
            if (selectedRootNames.isEmpty() || selectedRootNames.size() > MAX_ENTRIES) {
                throw new IOException("Choose at least one game to copy.");
            }
            HashSet<String> names = new HashSet<>();
            for (String name : selectedRootNames) {
                validateName(name);
                names.add(name);
            }
            selected = Collections.unmodifiableSet(names);
        }
        source.checkCancelled();
        Entry root = source.stat(rootId);
        if (root == null || !root.directory) throw new IOException("Select a folder containing your extracted homebrew library.");
        Inventory inventory = new Inventory();
        Node rootNode = inspect(source, root, "", inventory, 0, selected);
        return new Plan(source, rootNode, inventory.bytes, inventory.files, inventory.unknown, selected);
    }

    /**
     * Accumulates across the whole recursion. ids holds every document id seen anywhere in the
     * tree, so a folder that lists an ancestor or a document reached twice fails.
     */
    private static final class Inventory {
        final Set<String> ids = new HashSet<>();
        long bytes;
        int files;
        boolean unknown;
    }

    private static Node inspect(Source source, Entry entry, String relative, Inventory inventory, int depth,
                                Set<String> selectedRootNames) throws IOException {
        source.checkCancelled();
        if (Thread.currentThread().isInterrupted()) throw new IOException("Library import was cancelled.");
        // add returns false for an id already in the tree, which stops cycles before they recurse.
        if (entry.id == null || entry.id.isEmpty() || entry.id.length() > 8192 || !inventory.ids.add(entry.id))
            throw new IOException("The selected folder contains repeated or invalid document identifiers.");
        // Checked after the add, so the 200,001st entry fails. The root is depth 0, so files may
        // sit at most 64 levels below it.
        if (inventory.ids.size() > MAX_ENTRIES || depth > MAX_DEPTH || relative.length() > MAX_PATH_LENGTH)
            throw new IOException("The selected folder exceeds the supported library size or nesting limits.");
        Node node = new Node(entry, relative);
        if (entry.directory) {
            List<Entry> children = checkedChildren(source, entry.id);
            // The selection applies only to the root's listing; recursive calls pass null.
            if (depth == 0 && selectedRootNames != null) children = selectedChildren(children, selectedRootNames);
            for (Entry child : children) {
                String childPath = relative.isEmpty() ? child.name : relative + "/" + child.name;
                node.children.add(inspect(source, child, childPath, inventory, depth + 1, null));
            }
            return node;
        }
        inventory.files++;
        // Unknown sizes leave totalBytes as an undercount and set unknownSizes instead.
        if (entry.size < 0) inventory.unknown = true;
        else {
            try { inventory.bytes = Math.addExact(inventory.bytes, entry.size); }
            catch (ArithmeticException overflow) { throw new IOException("The selected library is too large."); }
        }
        return node;
    }

    /**
     * Matches selected names against the listing without regard to case but demands an exact
     * spelling. For example, a selection of "Game" with a listed child "GAME" throws, and a
     * selection holding both "Game" and "game" throws before matching. The final equality check
     * fails if any selected name was not found.
     */
    private static List<Entry> selectedChildren(List<Entry> children, Set<String> selected) throws IOException {
        ArrayList<Entry> selectedChildren = new ArrayList<>();
        HashSet<String> matched = new HashSet<>();
        TreeMap<String, String> canonical = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : selected) {
            if (canonical.put(name, name) != null) throw new IOException(
                "Selected game folder names differ only by letter case.");
        }
        for (Entry child : children) {
            String selectedName = canonical.get(child.name);
            if (selectedName == null) continue;
            if (!selectedName.equals(child.name)) throw new IOException(
                "A selected game folder has an ambiguous letter-case alias. Choose an unambiguous library folder.");
            if (!child.directory) throw new IOException("Only complete game folders can be selected.");
            matched.add(child.name);
            selectedChildren.add(child);
        }
        if (!matched.equals(selected)) throw new IOException(
            "A selected game folder is unavailable. Select the games again.");
        return selectedChildren;
    }

    /**
     * Copies the provider's list before sorting it. The list is then sorted by natural String
     * order, so prepare and verifyTree produce the same order for the same listing.
     */
    private static List<Entry> checkedChildren(Source source, String parentId) throws IOException {
        List<Entry> listed = source.children(parentId);
        if (listed == null || listed.size() > MAX_ENTRIES) throw new IOException("Cannot inspect the selected folder.");
        ArrayList<Entry> children = new ArrayList<>(listed);
        HashSet<String> names = new HashSet<>();
        HashSet<String> ids = new HashSet<>();
        for (Entry child : children) {
            if (child == null) throw new IOException("The provider returned an invalid document.");
            validateName(child.name);
            if (!names.add(child.name)) throw new IOException("The selected folder contains duplicate file names.");
            // A child carrying its parent's id would make a folder contain itself.
            if (child.id == null || child.id.isEmpty() || child.id.length() > 8192 || parentId.equals(child.id)
                    || !ids.add(child.id)) {
                throw new IOException("The selected folder contains repeated or invalid document identifiers.");
            }
        }
        children.sort(Comparator.comparing(e -> e.name));
        return children;
    }

    /**
     * Rejects path separators, dot names, ISO control characters and any surrogate char, so
     * characters outside the Basic Multilingual Plane are refused. The limit is 255 in both chars
     * and UTF-8 bytes.
     */
    static void validateName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.length() > 255
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.getBytes(StandardCharsets.UTF_8).length > 255)
            throw new IOException("The selected folder contains a file name that cannot be imported safely.");
        for (int i = 0; i < name.length(); i++) {
            char value = name.charAt(i);
            if (Character.isSurrogate(value) || Character.isISOControl(value))
                throw new IOException("The selected folder contains an unsupported file name.");
        }
    }

    /**
     * The destination must be absolute and already normalized, and must not exist, even as a
     * dangling link. Its parent must be an existing directory equal to its real path, so no
     * symbolic link lies on the way.
     */
    static void copy(Plan plan, Path destination, Progress progress) throws IOException {
        if (!plan.consumed.compareAndSet(false, true))
            throw new IOException("Select the library folder again before importing.");
        plan.check();
        if (!destination.isAbsolute() || !destination.equals(destination.normalize()) || Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("The import destination must be a new private folder.");
        Path parent = destination.getParent();
        if (parent == null || !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) || !parent.equals(parent.toRealPath()))
            throw new IOException("The private import destination is unavailable.");
        // This up-front check covers only known sizes; files of unknown size are limited by the
        // periodic checks in copyFile.
        requireSpace(parent, plan.totalBytes);
        Files.createDirectory(destination);
        // A one-element array lets the recursive copy calls share one running byte count.
        long[] copied = new long[1];
        if (progress != null) progress.changed(0L, plan.totalBytes);
        copyChildren(plan, plan.root, destination, copied, progress);
        // A full re-walk after copying catches entries added, removed or renamed anywhere in the
        // source while the copy ran.
        verifyTree(plan, plan.root);
        plan.check();
        if (progress != null) progress.changed(copied[0], plan.totalBytes);
    }

    private static void copyChildren(Plan plan, Node folder, Path targetFolder, long[] copied,
                                     Progress progress) throws IOException {
        // The folder is re-checked against the snapshot before any of its children are copied.
        verifyNode(plan, folder);
        for (Node child : folder.children) {
            plan.check();
            Path target = targetFolder.resolve(child.entry.name);
            if (child.entry.directory) {
                // createDirectory throws if the target already exists.
                Files.createDirectory(target);
                copyChildren(plan, child, target, copied, progress);
            } else copyFile(plan, child, target, copied, progress);
        }
    }

    private static void copyFile(Plan plan, Node file, Path target, long[] copied,
                                 Progress progress) throws IOException {
        verifyNode(plan, file);
        // An unknown size counts as 0 here, so only the reserve is demanded up front.
        requireSpace(target.getParent(), Math.max(0L, file.entry.size));
        long writtenToFile = 0;
        try (InputStream input = plan.source.open(file.entry.id)) {
            if (input == null) throw new IOException("The provider could not open a library file.");
            // The stream is published before the check, so a cancel that lands between open and
            // publish is still caught here.
            plan.activeInput = input;
            plan.check();
            // CREATE_NEW fails if the target file already exists.
            try (FileChannel channel = FileChannel.open(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                 OutputStream output = Channels.newOutputStream(channel)) {
                byte[] buffer = new byte[256 * 1024];
                long availableUntil = 0;
                // Counts consecutive zero-length reads; the 17th in a row aborts the copy instead
                // of spinning forever.
                int idleReads = 0;
                while (true) {
                    plan.check();
                    int count = input.read(buffer);
                    if (count < 0) break;
                    if (count == 0) {
                        if (++idleReads > 16) throw new IOException("The provider stopped returning file data.");
                        continue;
                    }
                    idleReads = 0;
                    // Re-checks free space after every 8 MiB written.
                    if (writtenToFile >= availableUntil) {
                        requireSpace(target.getParent(), 8L * 1024L * 1024L);
                        // The first read triggers a check at 0 bytes. The next check comes once
                        // writtenToFile reaches 8 MiB, then 16 MiB, and so on.
                        availableUntil = writtenToFile + 8L * 1024L * 1024L;
                    }
                    // This is writtenToFile + count > size rearranged so it cannot overflow. For
                    // example, size 100, written 90 and count 20 gives 90 > 80, which throws
                    // before anything beyond the known size is written.
                    if (file.entry.size >= 0 && writtenToFile > file.entry.size - count)
                        throw new IOException("A source file changed during import. Select the folder again.");
                    output.write(buffer, 0, count);
                    writtenToFile += count;
                    copied[0] += count;
                    if (progress != null) progress.changed(copied[0], plan.totalBytes);
                }
                output.flush();
                // Forces the data and metadata to storage before the size and metadata checks
                // below.
                channel.force(true);
            }
        } finally {
            // Cleared so that a later cancel does not close a stream that has already finished.
            plan.activeInput = null;
        }
        // Catches a short read. Files of unknown size skip this check.
        if (file.entry.size >= 0 && writtenToFile != file.entry.size)
            throw new IOException("A source file was incomplete or changed during import.");
        // A second stat confirms the source did not change while it was being read.
        verifyNode(plan, file);
    }

    private static void verifyNode(Plan plan, Node node) throws IOException {
        plan.check();
        // A null stat result fails same, so a deleted source entry is treated as a change.
        if (!node.entry.same(plan.source.stat(node.entry.id)))
            throw new IOException("The source library changed during import. Select the folder again.");
    }

    private static void verifyTree(Plan plan, Node folder) throws IOException {
        verifyNode(plan, folder);
        if (!folder.entry.directory) return;
        // The root listing is re-filtered by the same selection, so it can line up with the
        // snapshot's children.
        List<Entry> links = checkedChildren(plan.source, folder.entry.id);
        if (folder == plan.root && plan.selectedRootNames != null)
            links = selectedChildren(links, plan.selectedRootNames);
        if (links.size() != folder.children.size()) throw new IOException("The source library changed during import.");
        // Both lists are name-sorted by checkedChildren, so the entries are compared index by
        // index.
        for (int i = 0; i < links.size(); i++) {
            Node child = folder.children.get(i);
            if (!child.entry.same(links.get(i))) throw new IOException("The source library changed during import.");
            verifyTree(plan, child);
        }
    }

    static void requireSpace(Path directory, long bytes) throws IOException {
        long available = directory.toFile().getUsableSpace();
        // Negative requests are rejected, and the bound on bytes keeps bytes + SPACE_RESERVE from
        // overflowing.
        if (bytes < 0 || bytes > Long.MAX_VALUE - SPACE_RESERVE || available < bytes + SPACE_RESERVE)
            throw new IOException("Not enough free app storage to copy the complete library. Free space and try again.");
    }
}
