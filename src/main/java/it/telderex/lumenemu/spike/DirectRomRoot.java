/*
 * Turns a ROM folder, picked as a tree URI or given as a path, into a canonical directory on a
 * mounted storage volume. Tree URIs count only from the system external storage provider, and
 * their volume:relative document id is looked up in the table built by mountedVolumes. Both routes
 * end in validateRoot, which rejects folders outside or equal to the volume, Android/data and
 * Android/obb, missing all files access, and symbolic links along the path.
 */
package it.telderex.lumenemu.spike;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class DirectRomRoot {
    /**
     * The provider must match this authority and package before a tree URI is used.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PACKAGE = "com.android.externalstorage";

    private DirectRomRoot() {
    }

    /**
     * True only for a well-formed tree URI from the external storage provider with a recognized
     * volume while all files access is missing; other URIs give false.
     */
    static boolean requiresAllFilesAccess(Context context, Uri treeUri) throws IOException {
        return documentId(context, treeUri) != null && !Environment.isExternalStorageManager();
    }

    /**
     * Null means the URI is not from that provider or names an unrecognized volume; otherwise the
     * folder is resolved fully, and any failed check throws.
     */
    static File fromTree(Context context, Uri treeUri) throws IOException {
        String documentId = documentId(context, treeUri);
        return documentId == null
            ? null
            : resolveDocumentId(
                documentId,
                mountedVolumes(context),
                Environment.isExternalStorageManager()
            ).toFile();
    }

    static File fromPath(Context context, File libraryRoot) throws IOException {
        Path candidate = libraryRoot.toPath();
        Path volumeRoot = null;
        // Pick the most specific mounted volume containing the candidate.
        for (Path mounted : mountedVolumes(context).values()) {
            // Path.startsWith compares whole names, so /storage/emulated/01 never matches
            // /storage/emulated/0; for /storage/emulated/0/Roms the volume /storage/emulated/0 (3
            // names) beats /storage/emulated (2).
            if (candidate.startsWith(mounted)
                && (volumeRoot == null
                    || mounted.getNameCount() > volumeRoot.getNameCount())) {
                volumeRoot = mounted;
            }
        }
        if (volumeRoot == null) {
            throw new IOException("The selected ROM folder is not on an available storage volume.");
        }
        return validateRoot(
            volumeRoot,
            candidate,
            Environment.isExternalStorageManager()
        ).toFile();
    }

    /**
     * Returns null when the URI belongs to another authority or provider or names an unrecognized
     * volume, and throws when it claims the provider but is malformed.
     */
    private static String documentId(Context context, Uri treeUri) throws IOException {
        if (treeUri == null || !AUTHORITY.equals(treeUri.getAuthority())) {
            return null;
        }
        ProviderInfo provider = context.getPackageManager()
            .resolveContentProvider(AUTHORITY, 0);
        // Only trust the system external storage provider.
        if (provider == null
            || !AUTHORITY.equals(provider.authority)
            || !PACKAGE.equals(provider.packageName)
            || provider.applicationInfo == null
            || (provider.applicationInfo.flags
            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
        ) {
            return null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(treeUri.getScheme())
            || !DocumentsContract.isTreeUri(treeUri)
            || treeUri.getQuery() != null
            || treeUri.getFragment() != null
            || treeUri.getPathSegments().size() != 2
            || !"tree".equals(treeUri.getPathSegments().get(0))
            || treeUri.toString().length() > 16 * 1024
        ) {
            throw new IOException("Select the library folder with the Android folder picker.");
        }
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        // Rejects a missing separator (-1) and an empty volume part (0); primary:Roms/PS splits
        // into primary and Roms/PS.
        int separator = documentId.indexOf(':');
        if (separator <= 0) {
            throw new IOException("The filesystem provider returned an invalid folder identity.");
        }
        String volumeId = documentId.substring(0, separator);
        // Accepts primary, a short id such as 1A2B-3C4D, or a full UUID, ignoring case; any other
        // volume yields null, not an error.
        if (!"primary".equals(volumeId)
            && !volumeId.matches("(?i)[0-9a-f]{4}-[0-9a-f]{4}")
            && !volumeId.matches(
                "(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"
            )
        ) {
            return null;
        }
        validateRelative(documentId.substring(separator + 1));
        return documentId;
    }

    /**
     * Maps lower-cased volume ids to canonical mount roots, skipping volumes that are unmounted or
     * lack a directory or id; the primary volume is keyed primary to match document ids.
     */
    private static Map<String, Path> mountedVolumes(Context context) throws IOException {
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storage == null) {
            throw new IOException("Android storage volumes are unavailable.");
        }
        Map<String, Path> volumes = new LinkedHashMap<>();
        for (StorageVolume volume : storage.getStorageVolumes()) {
            String state = volume.getState();
            if (!Environment.MEDIA_MOUNTED.equals(state)
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                continue;
            }
            File directory = volume.getDirectory();
            String volumeId = volume.isPrimary() ? "primary" : volume.getUuid();
            if (directory == null || volumeId == null) {
                continue;
            }
            Path root = directory.getCanonicalFile().toPath();
            // A repeated lower-cased id would make the lookup ambiguous, so the whole scan fails
            // instead of picking one.
            if (volumes.put(volumeId.toLowerCase(java.util.Locale.ROOT), root) != null) {
                throw new IOException("Android reported an ambiguous storage volume.");
            }
        }
        return volumes;
    }

    /**
     * Takes the volume table and access flag as arguments rather than a Context; the volume part
     * is lower-cased to match the mountedVolumes keys.
     */
    static Path resolveDocumentId(
        String documentId,
        Map<String, Path> volumes,
        boolean allFilesAccess
    ) throws IOException {
        int separator = documentId.indexOf(':');
        if (separator <= 0) {
            throw new IOException("Invalid filesystem folder identity.");
        }
        String relativePath = documentId.substring(separator + 1);
        validateRelative(relativePath);
        Path volumeRoot = volumes.get(documentId.substring(0, separator).toLowerCase(java.util.Locale.ROOT));
        if (volumeRoot == null) {
            throw new IOException("The selected storage volume is unavailable.");
        }
        return validateRoot(
            volumeRoot,
            volumeRoot.resolve(relativePath),
            allFilesAccess
        );
    }

    /**
     * Rejects an empty path (the whole volume) and one over 4096 characters; split with limit -1
     * keeps the empty names made by leading, trailing or doubled slashes, so the name check sees
     * them.
     */
    private static void validateRelative(String relativePath) throws IOException {
        if (relativePath.isEmpty()) {
            throw new IOException(
                "Choose a folder inside the storage volume, not the whole volume.");
        }
        if (relativePath.length() > 4096) {
            throw new IOException("The selected ROM folder path is too long.");
        }
        for (String name : relativePath.split("/", -1)) {
            DocumentTreeImporter.validateName(name);
        }
    }

    static Path validateRoot(
        Path mountedVolumeRoot,
        Path selectedRoot,
        boolean allFilesAccess
    ) throws IOException {
        // The path must be absolute, already normalized and strictly below the volume root, so ..
        // segments or the root itself fail here.
        if (!selectedRoot.isAbsolute()
            || !selectedRoot.equals(selectedRoot.normalize())
            || !selectedRoot.startsWith(mountedVolumeRoot)
            || selectedRoot.equals(mountedVolumeRoot)
            || selectedRoot.toString().length() > 4096) {
            throw new IOException("The selected ROM folder is outside its storage volume.");
        }
        // Names are checked again because fromPath reaches this point without validateRelative.
        Path relative = mountedVolumeRoot.relativize(selectedRoot);
        validateRelative(relative.toString());
        // Only the first two names are compared, ignoring case, so android/DATA/x is rejected
        // while Android/media passes.
        if (relative.getNameCount() >= 2
            && "Android".equalsIgnoreCase(relative.getName(0).toString())
            && ("data".equalsIgnoreCase(relative.getName(1).toString())
            || "obb".equalsIgnoreCase(relative.getName(1).toString()))) {
            throw new IOException(
                "Android/data and Android/obb cannot be used as a ROM folder.");
        }
        // Access is checked only after the structural checks, so a bad folder reports its own
        // error rather than a request for access.
        if (!allFilesAccess) {
            throw new GameLibrary.StorageAccessRequiredException();
        }
        // Verification runs again after the open, so a change to the path in between is caught
        // before the path is returned.
        verifyDirectories(mountedVolumeRoot, selectedRoot);
        try {
            // Opening and closing a stream proves the folder can be listed; a SecurityException
            // becomes an IOException, while other I/O errors pass through unchanged.
            java.nio.file.DirectoryStream<Path> ignored = Files.newDirectoryStream(selectedRoot);
            if (ignored != null) {
                ignored.close();
            }
        } catch (SecurityException error) {
            throw new IOException("Direct access to the selected ROM folder was denied.", error);
        }
        verifyDirectories(mountedVolumeRoot, selectedRoot);
        return selectedRoot;
    }

    /**
     * The volume root must itself be a directory that equals its real path.
     */
    private static void verifyDirectories(Path volumeRoot, Path selectedRoot) throws IOException {
        if (!Files.isDirectory(volumeRoot, LinkOption.NOFOLLOW_LINKS)
            || !volumeRoot.equals(volumeRoot.toRealPath())) {
            throw new IOException("The selected storage volume is unavailable or changed.");
        }
        Path current = volumeRoot;
        // Walk each component without following links so symlinks are rejected.
        for (Path component : volumeRoot.relativize(selectedRoot)) {
            current = current.resolve(component);
            if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("The selected ROM folder contains a symbolic link or is unavailable.");
            }
        }
        // toRealPath resolves any links that remain; any difference from the selected path means
        // the folder changed after validation.
        if (!selectedRoot.equals(selectedRoot.toRealPath())) {
            throw new IOException("The selected ROM folder changed.");
        }
    }
}
