/*
 * A game library reached through a document tree that the user granted to the app: the system
 * storage provider's tree whose folder is the library root. Paths are relative to that root and
 * joined with "/"; stat, list and openFile answer them through the provider, in the shape that
 * AndroidDocumentFileSystem's native side asks for.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class DocumentRomLibrary {
    private final Context context;
    private final Uri treeUri;
    private final File root;
    private final DocumentLibraryMover.Store store;

    DocumentRomLibrary(Context context, Uri treeUri) throws IOException {
        this.context = context.getApplicationContext();
        this.treeUri = treeUri;
        File resolved = DirectRomRoot.fromTree(context, treeUri);
        if (resolved == null) {
            throw new IOException("The library folder is not a device storage folder.");
        }
        root = resolved;
        store = new DocumentLibraryMover.DocumentStore(
                this.context.getContentResolver(), treeUri, null);
    }

    /**
     * The persisted tree grant whose folder is exactly the given root, or null when the root is
     * not a document library.
     */
    static Uri uriForRoot(Context context, File root) throws IOException {
        File canonical = root.getCanonicalFile();
        for (UriPermission permission
                : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            if (!permission.isReadPermission() || !DocumentsContract.isTreeUri(uri)) {
                continue;
            }
            try {
                if (canonical.equals(DirectRomRoot.fromTree(context, uri))) {
                    return uri;
                }
            } catch (IOException unusable) {
                // A grant for another or unavailable folder is not this root's.
            }
        }
        return null;
    }

    File getRoot() {
        return root;
    }

    /** Null when absent; otherwise the POSIX type bits and the size. */
    long[] stat(String relativePath) throws IOException {
        DocumentLibraryMover.Entry entry = store.stat(documentId(relativePath));
        if (entry == null) {
            return null;
        }
        return new long[] {
                entry.directory ? OsConstants.S_IFDIR : OsConstants.S_IFREG, entry.size};
    }

    String[] list(String relativePath) throws IOException {
        List<DocumentLibraryMover.Entry> children = store.children(documentId(relativePath));
        String[] names = new String[children.size()];
        for (int index = 0; index < names.length; index++) {
            names[index] = children.get(index).name;
        }
        return names;
    }

    /** A read-only descriptor that the caller owns. */
    int openFile(String relativePath) throws IOException {
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(
                DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId(relativePath)),
                "r");
        if (descriptor == null) {
            throw new IOException("The game file could not be opened.");
        }
        return descriptor.detachFd();
    }

    /** The system storage provider names a document by its folder's id plus its path. */
    private String documentId(String relativePath) throws IOException {
        if (relativePath.isEmpty()) {
            return store.root();
        }
        for (String name : relativePath.split("/", -1)) {
            DocumentTreeImporter.validateName(name);
        }
        return store.root() + "/" + relativePath;
    }
}
