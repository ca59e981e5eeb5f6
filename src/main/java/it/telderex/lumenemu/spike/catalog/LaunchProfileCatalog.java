/*
 * Holds the fixed list of module paths that a launch profile requires, as an unmodifiable list
 * that callers share rather than copy.
 */
package it.telderex.lumenemu.spike.catalog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Launch-profile constants. */
public final class LaunchProfileCatalog {
    private static final List<String> REQUIRED_MODULES = Collections.unmodifiableList(
            Arrays.asList("sce_module/libc.prx", "sce_module/libSceFios2.prx")
    );

    /**
     * The private constructor stops instantiation, so the class is reached only through its static
     * accessor.
     */
    private LaunchProfileCatalog() {
    }

    /** Returns the immutable list of required modules. */
    public static List<String> requiredModules() {
        return REQUIRED_MODULES;
    }
}
