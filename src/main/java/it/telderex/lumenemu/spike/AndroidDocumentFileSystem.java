/*
 * Gives Java access to a native library, loaded once when the class initializes, that inspects and
 * lists documents by URI string.
 */
package it.telderex.lumenemu.spike;

import java.io.IOException;

final class AndroidDocumentFileSystem {
    static {
        System.loadLibrary("lumen_android_documents");
    }

    private AndroidDocumentFileSystem() {
    }

    /**
     * Synchronized so concurrent initializations cannot interleave; a null library sends null for
     * the path too, without calling getRoot.
     */
    static synchronized void initialize(DocumentRomLibrary library) {
        nativeInitialize(library, library == null ? null : library.getRoot().getAbsolutePath());
    }

    static native long[] inspect(String documentUri) throws IOException;

    static native String[] list(String documentUri) throws IOException;

    static native String[] listEntries(String documentUri) throws IOException;

    private static native void nativeInitialize(
        DocumentRomLibrary library,
        String libraryPath
    );
}
