/*
 * Reads and stores the chosen CPU translator, turns launch intent extras into process environment
 * variables for the native runtime, and derives a SHA-256 content identity for the FEX translation
 * cache. configureRuntime resolves the translator and checks every extra first, then writes
 * LUMEN_* variables with Os.setenv. forwardFexDiagnosticSelectors writes the same normalized
 * selectors back onto another intent as typed extras. configureValidatedTranslationCache must run
 * after configureRuntime, because it reads LUMEN_CPU_TRANSLATOR and acts only for "fex"; it hashes
 * the game's eboot.bin and PRX modules from plain files or through a document library. The process
 * environment and automaticContentId are shared state, and CACHE_ENVIRONMENT_LOCK guards the cache
 * variables.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

final class CpuTranslatorSettings {
    /**
     * SharedPreferences file and key that hold the translator saved by select; selected and
     * resolve both read it as the fallback.
     */
    private static final String PREFERENCES = "lumen.runtime";
    private static final String KEY = "cpuTranslator";
    /**
     * Read by translationCacheEnabledForValidatedGame: unset or "1" enables the FEX translation
     * cache and "0" disables it. It is also the first entry of FEX_DIAGNOSTIC_ENVIRONMENT, so the
     * lumen.fexTranslationCache extra writes it.
     */
    private static final String CACHE = "LUMEN_FEX_TRANSLATION_CACHE";
    /**
     * Cache directory variable; configureValidatedTranslationCache fills it only when it is unset.
     */
    private static final String CACHE_DIRECTORY =
            "LUMEN_FEX_TRANSLATION_CACHE_DIR";
    /**
     * Hex SHA-256 identity of the game's executables, either set from outside or derived here and
     * remembered in automaticContentId.
     */
    private static final String CACHE_CONTENT_ID =
            "LUMEN_FEX_TRANSLATION_CACHE_CONTENT_ID";
    /**
     * Integer extra accepted only as 128 or 5000, exported as LUMEN_FEX_MAX_INST.
     */
    private static final String FEX_MAX_INST_EXTRA = "lumen.fexMaxInst";
    /**
     * Boolean extra exported as LUMEN_GFX_INCREMENT_DE_WAIT, accepted only for a PS4 runtime.
     */
    private static final String GFX_INCREMENT_DE_WAIT_EXTRA =
            "lumen.gfxIncrementDeWait";
    /**
     * diagnosticIntentForExtra reads this one extra from a separate intent instead of the main
     * diagnostic intent.
     */
    private static final String PS5_BARYCENTRIC_FALLBACK_EXTRA =
            "lumen.ps5BarycentricFallback";
    /**
     * Boolean intent extras that run parallel to FEX_DIAGNOSTIC_ENVIRONMENT: the extra at index i
     * is exported to the variable at the same index, so both arrays must keep the same length and
     * order. An extra added here without its variable makes configureRuntime index past the end of
     * the other array.
     */
    private static final String[] FEX_DIAGNOSTIC_EXTRAS = new String[] {
        "lumen.fexTranslationCache",
        "lumen.fexBarrierSplitNotifications",
        "lumen.vmImmutableRegionSnapshot",
        "lumen.criticalPathTrace",
        "lumen.framePipelineTrace",
        "lumen.criticalPathTraceDeferred",
        "lumen.fexHleShortAdmission",
        "lumen.gpuHandoffImageReadbackCache",
        "lumen.uploadStagingReuse",
        "lumen.gpuDepthPassIndex",
        "lumen.gpuSplitReadGuards",
        "lumen.fexHleReturnGuest",
        "lumen.gpuCleanWriteAdmission",
        "lumen.shaderSnapshotKernelCopy",
        "lumen.gpuReadyCounterWait",
        "lumen.pthreadMutexHeadWake",
        "lumen.gpuReadyMemoryWait",
        "lumen.guestMapsDirectRead",
        "lumen.gpuCommandAccessReducer",
        "lumen.gpuDrawAccessPlan",
        "lumen.gpuOwnedPreparation",
        "lumen.nativeHeapConcurrency",
        "lumen.pthreadMutexDirectory",
        "lumen.fexHostCallFastIndex",
        "lumen.gpuCompiledPrograms",
        "lumen.gpuParallelCompilation",
        "lumen.gpuBackingQueryCache",
        "lumen.coreAtomicRefs",
        "lumen.gpuRangeExecution",
        "lumen.ps5FexVeneerCache",
        "lumen.ps5FastSignalCheck",
        "lumen.ps5SrtArm64",
        "lumen.ps5HleIndexedDispatch",
        "lumen.ps5AsyncPipelineCache",
        "lumen.ps5BarycentricFallback",
        "lumen.ps5FilesystemCaseCache",
        "lumen.ps5RenderTiming",
        "lumen.ps5ReleaseMemBatch",
        "lumen.ps5UniformMetadata",
        "lumen.ps5VmAccessQuery",
        "lumen.ps5SrtExactReadback"
    };
    /**
     * Environment names indexed in step with FEX_DIAGNOSTIC_EXTRAS; for example, index 0,
     * lumen.fexTranslationCache, maps to CACHE.
     */
    private static final String[] FEX_DIAGNOSTIC_ENVIRONMENT = new String[] {
        CACHE,
        "LUMEN_FEX_BARRIER_SPLIT_NOTIFICATIONS",
        "LUMEN_VM_IMMUTABLE_REGION_SNAPSHOT",
        "LUMEN_CRITICAL_PATH_TRACE",
        "LUMEN_FRAME_PIPELINE_TRACE",
        "LUMEN_CRITICAL_PATH_TRACE_DEFERRED",
        "LUMEN_FEX_HLE_SHORT_ADMISSION",
        "LUMEN_GPU_HANDOFF_IMAGE_READBACK_CACHE",
        "LUMEN_VULKAN_UPLOAD_STAGING_REUSE",
        "LUMEN_GPU_DEPTH_PASS_INDEX",
        "LUMEN_GPU_SPLIT_READ_GUARDS",
        "LUMEN_FEX_HLE_RETURN_GUEST",
        "LUMEN_GPU_CLEAN_WRITE_ADMISSION",
        "LUMEN_SHADER_SNAPSHOT_KERNEL_COPY",
        "LUMEN_GPU_READY_COUNTER_WAIT",
        "LUMEN_PTHREAD_MUTEX_HEAD_WAKE",
        "LUMEN_GPU_READY_MEMORY_WAIT",
        "LUMEN_GUEST_MAPS_DIRECT_READ",
        "LUMEN_GPU_COMMAND_ACCESS_REDUCER",
        "LUMEN_GPU_DRAW_ACCESS_PLAN",
        "LUMEN_GPU_OWNED_PREPARATION",
        "LUMEN_NATIVE_HEAP_CONCURRENCY",
        "LUMEN_PTHREAD_MUTEX_DIRECTORY",
        "LUMEN_FEX_HOST_CALL_FAST_INDEX",
        "LUMEN_GPU_COMPILED_PROGRAMS",
        "LUMEN_GPU_PARALLEL_COMPILATION",
        "LUMEN_GPU_BACKING_QUERY_CACHE",
        "LUMEN_CORE_ATOMIC_REFS",
        "LUMEN_GPU_RANGE_EXECUTION",
        "LUMEN_PS5_FEX_VENEER_CACHE",
        "LUMEN_PS5_FAST_SIGNAL_CHECK",
        "LUMEN_PS5_SRT_ARM64",
        "LUMEN_PS5_HLE_INDEXED_DISPATCH",
        "LUMEN_PS5_ASYNC_PIPELINE_CACHE",
        "LUMEN_PS5_BARYCENTRIC_FALLBACK",
        "LUMEN_PS5_FILESYSTEM_CASE_CACHE",
        "LUMEN_PS5_RENDER_TIMING",
        "LUMEN_PS5_RELEASE_MEM_BATCH",
        "LUMEN_PS5_UNIFORM_METADATA",
        "LUMEN_PS5_VM_ACCESS_QUERY",
        "LUMEN_PS5_SRT_EXACT_READBACK"
    };
    /**
     * Serializes reads and writes of CACHE, CACHE_DIRECTORY, CACHE_CONTENT_ID and
     * automaticContentId, because the process environment is shared by every thread.
     */
    private static final Object CACHE_ENVIRONMENT_LOCK = new Object();
    /**
     * Content identity that this class last derived and exported itself. configureRuntime unsets
     * the variable only while it still holds this value, so an identity set elsewhere survives.
     */
    private static String automaticContentId;

    private CpuTranslatorSettings() {}

    private static SharedPreferences preferences(
            final Context context
    ) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Passes no extra, so the result depends on the stored preference alone and never on a launch
     * intent.
     */
    static String selected(final Context context) {
        return CpuTranslator.resolve(
                preferences(context).getString(KEY, null), false, null);
    }

    /**
     * Stores whatever CpuTranslator.validate returns for the input; apply updates the in-memory
     * preferences at once and writes them to disk in the background.
     */
    static void select(final Context context, final String translator) {
        preferences(context).edit().putString(KEY,
                CpuTranslator.validate(translator)).apply();
    }

    /**
     * Combines the stored preference with the lumen.cpuTranslator extra. The raw extra object is
     * passed with a separate presence flag, so an extra present with a null value still counts as
     * present. A null intent counts as no extra.
     */
    static String resolve(
            final Context context,
            final Intent intent
    ) {
        final boolean hasExtra = intent != null &&
                intent.hasExtra(CpuTranslator.INTENT_EXTRA);
        final Object value = hasExtra ?
                intent.getExtras().get(CpuTranslator.INTENT_EXTRA) : null;
        return CpuTranslator.resolve(preferences(context).getString(KEY, null),
                hasExtra, value);
    }

    /**
     * Every selector is resolved and checked at the top, and each can throw
     * IllegalArgumentException before any variable is written here. Only after all of them pass
     * does the method write to the environment. Returns the resolved translator name.
     */
    static String configureRuntime(
            final Context context,
            final Intent intent,
            final boolean allowPs4Diagnostic,
            final String tag
    ) {
        final String translator = resolve(context, intent);
        final String[] fexDiagnostics = resolveFexDiagnosticSelectors(
                intent, allowPs4Diagnostic, translator);
        final String fexMaxInst = resolveFexMaxInstSelector(intent, translator);
        final String gfxIncrementDeWait =
                resolveGfxIncrementDeWaitSelector(intent,
                        allowPs4Diagnostic, translator);
        final String ps5Performance = Ps5PerformanceSettings.runtimeSnapshot(
                intent, allowPs4Diagnostic, translator);
        try {
            // A null snapshot leaves any existing LUMEN_PS5_PERFORMANCE_SETTINGS in place.
            if (ps5Performance != null) {
                Os.setenv(Ps5PerformanceSettings.ENVIRONMENT, ps5Performance,
                        true);
            }
            // Always overwritten, because configureValidatedTranslationCache later reads this
            // variable to decide whether FEX caching applies.
            Os.setenv(
                    CpuTranslator.ENVIRONMENT,
                    translator,
                    true
            );
            // fexDiagnostics has one slot per FEX_DIAGNOSTIC_EXTRAS entry, and the same index
            // picks the variable name.
            for (int index = 0; index < fexDiagnostics.length; ++index) {
                final String key = FEX_DIAGNOSTIC_ENVIRONMENT[index];
                final String diagnostic = fexDiagnostics[index];
                // An explicit extra overwrites the variable, but a PS4-profile default does not.
                // Example: LUMEN_GPU_DEPTH_PASS_INDEX is already "0" and no extra is given, so the
                // value is "0" and setenv with overwrite false keeps it.
                final boolean overwrite = diagnostic != null;
                final String value = fexRuntimeSelector(
                        key, diagnostic, Os.getenv(key),
                        allowPs4Diagnostic, translator);
                // A null value leaves the variable untouched, so an absent extra never unsets
                // anything.
                if (value != null) {
                    Os.setenv(key, value, overwrite);
                }
            }
            if (fexMaxInst != null) {
                Os.setenv("LUMEN_FEX_MAX_INST", fexMaxInst, true);
            }
            if (gfxIncrementDeWait != null) {
                Os.setenv("LUMEN_GFX_INCREMENT_DE_WAIT",
                        gfxIncrementDeWait, true);
            }
            synchronized (CACHE_ENVIRONMENT_LOCK) {
                // Drop a content identity that an earlier launch derived
                // automatically; an identity set elsewhere is kept.
                if (automaticContentId != null && automaticContentId.equals(
                        Os.getenv(CACHE_CONTENT_ID))) {
                    Os.unsetenv(CACHE_CONTENT_ID);
                }
                // Cleared even when the variable no longer matches, so the next cache setup starts
                // with no remembered identity.
                automaticContentId = null;
            }
            // Only qemu-tcg gets an IR cache directory, placed under the app cache dir; an
            // existing value is kept.
            if (CpuTranslator.QEMU_TCG.equals(translator)) {
                Os.setenv("LUMEN_QEMU_TCG_IR_CACHE_DIR",
                        new File(context.getCacheDir(),
                                "QemuTcgIr").getAbsolutePath(), false);
            }
        } catch (ErrnoException error) {
            // Environment failures surface as an unchecked IllegalStateException rather than
            // ErrnoException.
            throw new IllegalStateException(
                    "CPU translator environment setup failed", error);
        }
        return translator;
    }

    /**
     * An explicit selector wins. Otherwise the PS4 FEX profile enables a fixed
     * set of selectors, keeping any value already in the environment.
     */
    static String fexRuntimeSelector(
            final String environment,
            final String selected,
            final String currentPs4ProfileValue,
            final boolean ps4Profile,
            final String translator
    ) {
        if (selected != null) {
            return selected;
        }
        // With no explicit selector, nothing is exported unless both the PS4 profile and the fex
        // translator apply.
        if (!ps4Profile || !CpuTranslator.FEX.equals(translator)) {
            return null;
        }
        // Only these seven variables get a PS4 default. Example: with selected null, ps4Profile
        // true and translator "fex", a current value of null gives "1" and a current "0" gives
        // "0". Any other variable gives null.
        switch (environment) {
            case "LUMEN_GPU_DEPTH_PASS_INDEX":
            case "LUMEN_FEX_HLE_RETURN_GUEST":
            case "LUMEN_GPU_CLEAN_WRITE_ADMISSION":
            case "LUMEN_PTHREAD_MUTEX_HEAD_WAKE":
            case "LUMEN_GPU_READY_MEMORY_WAIT":
            case "LUMEN_SHADER_SNAPSHOT_KERNEL_COPY":
            case "LUMEN_GPU_READY_COUNTER_WAIT":
                return currentPs4ProfileValue == null ?
                        "1" : currentPs4ProfileValue;
            default:
                return null;
        }
    }

    /**
     * Turn a Boolean diagnostic extra into "1" or "0"; diagnostics are only
     * accepted by a Debug FEX runtime.
     */
    static String fexDiagnosticSelector(
            final boolean present,
            final Object value,
            final boolean debugBuild,
            final boolean enabled,
            final String translator
    ) {
        if (!present) {
            return null;
        }
        // The runtime check runs before the type check, so a wrongly typed extra on a non-debug
        // runtime reports the runtime error.
        requireFexDiagnosticRuntime(debugBuild, enabled, translator);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException(
                    "FEX diagnostic selector must be Boolean");
        }
        // Boolean.TRUE gives "1" and Boolean.FALSE gives "0"; a String "true" fails the instanceof
        // check above.
        return ((Boolean) value).booleanValue() ? "1" : "0";
    }

    /**
     * Accepts only an Integer equal to exactly 128 or 5000 and returns its decimal text. A Long
     * 128 or a String "128" falls through to the exception. An absent extra returns null without
     * any runtime check.
     */
    static String fexMaxInstSelector(
            final boolean present,
            final Object value,
            final boolean debugBuild,
            final boolean enabled,
            final String translator
    ) {
        if (!present) {
            return null;
        }
        requireFexDiagnosticRuntime(debugBuild, enabled, translator);
        if (value instanceof Integer) {
            final int maxInst = (Integer) value;
            if (maxInst == 128 || maxInst == 5000) {
                return value.toString();
            }
        }
        throw new IllegalArgumentException(
                "FEX max instructions selector must be Integer 128 or 5000");
    }

    /**
     * PS5 performance selectors are only accepted for the direct PS5 runtime.
     */
    static String ps5DirectPerformanceSelector(
            final boolean present,
            final Object value,
            final boolean debugBuild,
            final boolean enabled,
            final boolean explicitDevelopmentInputs,
            final boolean nativeProcessEntry,
            final String translator
    ) {
        if (!present) {
            return null;
        }
        // This runtime-shape check runs before the debug and type checks in fexDiagnosticSelector,
        // so its message wins when several fail.
        if (explicitDevelopmentInputs || !nativeProcessEntry) {
            throw new IllegalArgumentException(
                    "PS5 performance selectors require the direct PS5 runtime");
        }
        return fexDiagnosticSelector(
                true, value, debugBuild, enabled, translator);
    }

    /**
     * lumen.ps5FexVeneerCache is not in this list, so it takes the plain fexDiagnosticSelector
     * path despite its prefix.
     */
    private static boolean isPs5DirectPerformanceExtra(
            final String directPerformanceExtra
    ) {
        // Only these PS5 extras go through the direct PS5 runtime check.
        switch (directPerformanceExtra) {
            case "lumen.ps5FastSignalCheck":
            case "lumen.ps5SrtArm64":
            case "lumen.ps5HleIndexedDispatch":
            case "lumen.ps5AsyncPipelineCache":
            case "lumen.ps5BarycentricFallback":
            case "lumen.ps5FilesystemCaseCache":
            case "lumen.ps5RenderTiming":
            case "lumen.ps5ReleaseMemBatch":
            case "lumen.ps5UniformMetadata":
            case "lumen.ps5VmAccessQuery":
            case "lumen.ps5SrtExactReadback":
                return true;
            default:
                return false;
        }
    }

    /**
     * The graphics DE-wait selector is only accepted for a PS4 runtime.
     */
    static String gfxIncrementDeWaitSelector(
            final boolean present,
            final Object value,
            final boolean debugBuild,
            final boolean enabled,
            final boolean nativePs4ProcessEntry,
            final String translator
    ) {
        if (!present) {
            return null;
        }
        // The PS4 check runs before the debug FEX requirement, so its message wins when both fail.
        if (!nativePs4ProcessEntry) {
            throw new IllegalArgumentException(
                    "Graphics DE wait selector requires a PS4 runtime");
        }
        return fexDiagnosticSelector(
                true, value, debugBuild, enabled, translator);
    }

    private static void requireFexDiagnosticRuntime(
            final boolean debugBuild,
            final boolean enabled,
            final String translator
    ) {
        // All three must hold: a debug build, the enabled flag, and a translator of exactly "fex".
        // A null translator simply fails the equals test.
        if (!debugBuild || !enabled || !CpuTranslator.FEX.equals(translator)) {
            throw new IllegalArgumentException(
                    "FEX diagnostic selectors require a Debug FEX runtime");
        }
    }

    /**
     * debugBuild is passed as false, so a present lumen.fexMaxInst extra always fails
     * requireFexDiagnosticRuntime; only an absent extra yields null.
     */
    private static String resolveFexMaxInstSelector(
            final Intent intent,
            final String translator
    ) {
        final boolean hasExtra = intent != null &&
                intent.hasExtra(FEX_MAX_INST_EXTRA);
        return fexMaxInstSelector(
                hasExtra,
                hasExtra ? intent.getExtras().get(FEX_MAX_INST_EXTRA) : null,
                false,
                true,
                translator
        );
    }

    /**
     * Passes allowPs4Diagnostic as the PS4 runtime flag and debugBuild as false, so a present
     * extra is rejected by either the PS4 check or the debug check.
     */
    private static String resolveGfxIncrementDeWaitSelector(
            final Intent intent,
            final boolean allowPs4Diagnostic,
            final String translator
    ) {
        final boolean hasExtra = intent != null &&
                intent.hasExtra(GFX_INCREMENT_DE_WAIT_EXTRA);
        return gfxIncrementDeWaitSelector(hasExtra,
                hasExtra ?
                        intent.getExtras().get(GFX_INCREMENT_DE_WAIT_EXTRA) :
                        null, false, true,
                allowPs4Diagnostic, translator);
    }

    /**
     * This single-intent form reads the barycentric extra from the same intent as every other
     * diagnostic.
     */
    private static String[] resolveFexDiagnosticSelectors(
            final Intent intent,
            final boolean allowPs4Diagnostic,
            final String translator
    ) {
        return resolveFexDiagnosticSelectors(intent, intent,
                allowPs4Diagnostic, translator);
    }

    private static String[] resolveFexDiagnosticSelectors(
            final Intent intent,
            final Intent barycentricIntent,
            final boolean allowPs4Diagnostic,
            final String translator
    ) {
        // Slots for absent extras stay null, which both configureRuntime and
        // forwardFexDiagnosticSelectors treat as no selector.
        final String[] selectors = new String[FEX_DIAGNOSTIC_EXTRAS.length];
        for (int index = 0; index < selectors.length; ++index) {
            final String extra = FEX_DIAGNOSTIC_EXTRAS[index];
            final Intent source =
                    diagnosticIntentForExtra(extra, intent, barycentricIntent);
            final boolean hasExtra = source != null && source.hasExtra(extra);
            final Object value = hasExtra ?
                    source.getExtras().get(extra) : null;
            // PS5 direct extras are checked with allowPs4Diagnostic as explicitDevelopmentInputs
            // and nativeProcessEntry true, so a PS4 profile rejects them. The others go straight
            // to the Boolean diagnostic check.
            selectors[index] = isPs5DirectPerformanceExtra(extra) ?
                    ps5DirectPerformanceSelector(hasExtra, value,
                            false, true,
                            allowPs4Diagnostic, true, translator) :
                    fexDiagnosticSelector(hasExtra, value, false,
                            true, translator);
        }
        return selectors;
    }

    /**
     * The barycentric fallback extra is read from its own intent; every other
     * diagnostic comes from the diagnostic intent.
     */
    static Intent diagnosticIntentForExtra(
            final String extra,
            final Intent diagnosticIntent,
            final Intent barycentricIntent
    ) {
        return PS5_BARYCENTRIC_FALLBACK_EXTRA.equals(extra) ?
                barycentricIntent : diagnosticIntent;
    }

    /** Normalize once, then serialize an explicit resolved launch contract. */
    static void forwardFexDiagnosticSelectors(
            final Intent source,
            final Intent barycentricIntent,
            final Intent target,
            final boolean allowPs4Diagnostic,
            final String translator
    ) {
        // Everything is resolved before the first putExtra, so a rejected extra throws while
        // target is still unchanged.
        final String[] selectors = resolveFexDiagnosticSelectors(
                source, barycentricIntent, allowPs4Diagnostic, translator);
        final String fexMaxInst =
                resolveFexMaxInstSelector(source, translator);
        final String gfxIncrementDeWait =
                resolveGfxIncrementDeWaitSelector(source,
                        allowPs4Diagnostic, translator);
        for (int index = 0; index < selectors.length; ++index) {
            final String selector = selectors[index];
            if (selector != null) {
                // "1" becomes Boolean true and "0" becomes false, restoring the Boolean type that
                // fexDiagnosticSelector requires when the target is resolved again; null selectors
                // are not written.
                target.putExtra(FEX_DIAGNOSTIC_EXTRAS[index],
                        "1".equals(selector));
            }
        }
        if (fexMaxInst != null) {
            // At this point the text is always "128" or "5000", so parseInt cannot fail, and the
            // extra goes back as the Integer type that fexMaxInstSelector accepts.
            target.putExtra(FEX_MAX_INST_EXTRA, Integer.parseInt(fexMaxInst));
        }
        if (gfxIncrementDeWait != null) {
            target.putExtra(GFX_INCREMENT_DE_WAIT_EXTRA,
                    "1".equals(gfxIncrementDeWait));
        }
    }

    /**
     * Sets the FEX translation cache variables for the game directory named by executable, and
     * returns without change for any other translator. The lock is held only around environment
     * access, not during hashing, so the variables are read again after hashing in case the cache
     * was disabled in the meantime.
     */
    static void configureValidatedTranslationCache(
            final Context context,
            final File executable,
            final String tag
    ) throws IOException {
        if (!CpuTranslator.FEX.equals(Os.getenv(CpuTranslator.ENVIRONMENT))) {
            return;
        }
        final boolean enabled;
        final String configuredContentId;
        synchronized (CACHE_ENVIRONMENT_LOCK) {
            enabled = translationCacheEnabledForValidatedGame(
                    Os.getenv(CACHE));
            if (!enabled) {
                return;
            }
            // Read the configured identity before the long file I/O below.
            configuredContentId = Os.getenv(CACHE_CONTENT_ID);
        }
        // Hashing runs outside the lock and can read many files; interrupting this thread aborts
        // it with InterruptedIOException.
        final String contentId = translationCacheContentId(
                context, configuredContentId, executable);
        checkManifestCancellation();
        synchronized (CACHE_ENVIRONMENT_LOCK) {
            // Checked again because another thread may have changed CACHE while the lock was
            // released; "0" now returns without setting anything.
            if (!translationCacheEnabledForValidatedGame(
                    Os.getenv(CACHE))) {
                return;
            }
            try {
                final String configuredDirectory =
                        Os.getenv(CACHE_DIRECTORY);
                // An existing directory variable is returned unchanged and setenv with overwrite
                // false keeps it; the code cache root is passed only when none is set.
                Os.setenv(CACHE_DIRECTORY, translationCacheDirectory(
                        configuredDirectory,
                        configuredDirectory == null ?
                                context.getCodeCacheDir() : null), false);
                // If an identity appeared while the lock was released, it wins and the computed
                // contentId is dropped, once the configured value passes the 64-hex-digit check.
                final String selectedContentId =
                        Os.getenv(CACHE_CONTENT_ID);
                if (selectedContentId != null) {
                    // Validate a configured identity before enabling the cache.
                    translationCacheContentId(selectedContentId, executable);
                    Os.setenv(CACHE, "1", false);
                    return;
                }
                checkManifestCancellation();
                // Recorded in automaticContentId so that the next configureRuntime can tell this
                // identity from one set elsewhere and unset it.
                Os.setenv(CACHE_CONTENT_ID, contentId, false);
                automaticContentId = contentId;
                // Overwrite false keeps an existing "1", and an unset variable becomes "1".
                Os.setenv(CACHE, "1", false);
            } catch (final ErrnoException error) {
                throw new IOException(
                        "FEX translation cache identity setup failed", error);
            }
        }
    }

    /**
     * An unset `LUMEN_FEX_TRANSLATION_CACHE` enables the cache; "0" disables
     * it and any other value is rejected.
     */
    static boolean translationCacheEnabledForValidatedGame(
            final String selected
    ) throws IOException {
        if (selected == null || "1".equals(selected)) {
            return true;
        }
        if ("0".equals(selected)) {
            return false;
        }
        throw new IOException("FEX translation cache selector must be 0 or 1");
    }

    /**
     * A configured directory is used as is; otherwise the cache lives under
     * Android's code cache root, which must be an existing, unlinked
     * directory.
     */
    static String translationCacheDirectory(
            final String configuredDirectory,
            final File trustedCodeCacheDirectory
    ) throws IOException {
        if (configuredDirectory != null) {
            return configuredDirectory;
        }
        // The null test is reached only when both arguments are null. A relative path also fails,
        // and the directory test does not follow links.
        if (trustedCodeCacheDirectory == null ||
                !trustedCodeCacheDirectory.isAbsolute() ||
                !Files.isDirectory(trustedCodeCacheDirectory.toPath(),
                        LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                    "Android code cache root must be an existing, unlinked directory");
        }
        // Publish the canonical spelling of the directory.
        return new File(trustedCodeCacheDirectory.getCanonicalFile(),
                "FexTranslations").getAbsolutePath();
    }

    /**
     * Checks for cancellation, then accepts a configured identity only if it is exactly 64 hex
     * digits in either case, the length of a hex SHA-256; the value is returned as given, not
     * lowercased, and executable is not read. Without a configured identity, the game directory is
     * hashed as plain files.
     */
    static String translationCacheContentId(
            final String configuredContentId,
            final File executable
    ) throws IOException {
        checkManifestCancellation();
        if (configuredContentId != null) {
            if (!configuredContentId.matches("[0-9a-fA-F]{64}")) {
                throw new IOException(
                        "FEX translation cache content identity must be 64 hex digits");
            }
            return configuredContentId;
        }
        return executableManifestContentId(executable);
    }

    /**
     * Games inside a Storage Access Framework library are hashed through the
     * document tree; other games are hashed as plain files.
     */
    private static String translationCacheContentId(
            final Context context,
            final String configuredContentId,
            final File executable
    ) throws IOException {
        // A configured identity skips the document-library lookup entirely.
        if (configuredContentId != null) {
            return translationCacheContentId(configuredContentId, executable);
        }
        // A null URI means the game's parent directory is not a known document library root, so
        // the plain-file manifest is used.
        final Uri treeUri =
                DocumentRomLibrary.uriForRoot(context, executable.getParentFile());
        if (treeUri == null) {
            return executableManifestContentId(executable);
        }
        return executableManifestContentId(
                new DocumentRomLibrary(context, treeUri), executable);
    }

    /**
     * Hash the executables of a game in a document library, failing if any of
     * them or their list changes while they are read.
     */
    static String executableManifestContentId(
            final DocumentRomLibrary library,
            final File executable
    ) throws IOException {
        checkManifestCancellation();
        // The game directory must sit directly in the library root, and its own name becomes the
        // base path inside the library; for example, root/GameA gives base "GameA" and the entry
        // "GameA/eboot.bin".
        if (!library.getRoot().equals(executable.getParentFile())) {
            throw new IOException(
                    "FEX document manifest is outside the selected library");
        }
        final String baseDirectory = executable.getName();
        final List<DocumentExecutable> first =
                documentExecutables(library, baseDirectory);
        // After a fixed header, each entry adds its relative path in UTF-8, a zero byte, the 64
        // lowercase hex digits of its own SHA-256 and a newline, the same layout the plain-file
        // variant uses.
        final MessageDigest digest = sha256();
        digest.update("lumen-fex-executable-manifest-v1\n"
                .getBytes(StandardCharsets.UTF_8));
        final byte[] buffer = new byte[65_536];
        for (final DocumentExecutable entry : first) {
            checkManifestCancellation();
            final String entryPath =
                    baseDirectory + "/" + entry.relative;
            // Each entry's stat snapshot from the listing must still match before reading; stat[1]
            // serves as the expected size below.
            if (!Arrays.equals(entry.stat, library.stat(entryPath))) {
                throw new IOException(
                        "A game executable changed during manifest validation");
            }
            final MessageDigest entryDigest = sha256();
            long total = 0;
            int emptyReads = 0;
            // adoptFd takes ownership of the descriptor from openFile, so closing the stream
            // closes it.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor
                    .adoptFd(library.openFile(entryPath));
                 InputStream input = new ParcelFileDescriptor
                    .AutoCloseInputStream(descriptor)) {
                while (true) {
                    checkManifestCancellation();
                    final int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    // Up to 16 zero-byte reads in a row are tolerated, and any data resets the
                    // count.
                    if (read == 0) {
                        if (++emptyReads > 16) {
                            // Give up on a provider that keeps returning no data.
                            throw new IOException(
                                    "The document provider stopped reading an executable");
                        }
                        continue;
                    }
                    emptyReads = 0;
                    total += read;
                    // Reading past the recorded size means the file grew. For example, with
                    // stat[1] at 1000, reading 1024 bytes fails at once instead of at the end.
                    if (total > entry.stat[1]) {
                        throw new IOException(
                                "A game executable grew during manifest validation");
                    }
                    entryDigest.update(buffer, 0, read);
                }
            }
            // A short read or a stat change after reading also fails, so the hashed bytes come
            // from one stable snapshot.
            if (total != entry.stat[1] ||
                    !Arrays.equals(entry.stat, library.stat(entryPath))) {
                throw new IOException(
                        "A game executable changed during manifest validation");
            }
            digest.update(entry.relative.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(hex(entryDigest.digest())
                    .getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) '\n');
        }
        // List the executables again to detect changes made while hashing.
        final List<DocumentExecutable> second =
                documentExecutables(library, baseDirectory);
        if (second.size() != first.size()) {
            throw new IOException(
                    "The game executable list changed during validation");
        }
        // Both lists are sorted by documentExecutables, so they can be compared index by index.
        for (int index = 0; index < second.size(); ++index) {
            if (!second.get(index).relative.equals(first.get(index).relative) ||
                    !Arrays.equals(second.get(index).stat, first.get(index).stat)) {
                throw new IOException(
                        "The game executable list changed during validation");
            }
        }
        checkManifestCancellation();
        return hex(digest.digest());
    }

    /**
     * Lists eboot.bin first, then the top-level .prx files, then every .prx below sce_module, and
     * sorts them all by UTF-8 bytes; a missing eboot.bin fails in documentExecutable.
     */
    private static List<DocumentExecutable> documentExecutables(
            final DocumentRomLibrary library,
            final String baseDirectory
    ) throws IOException {
        final List<DocumentExecutable> result = new ArrayList<>();
        result.add(documentExecutable(library, baseDirectory, "eboot.bin"));
        for (final String name : library.list(baseDirectory)) {
            if (name.endsWith(".prx")) {
                result.add(documentExecutable(library, baseDirectory, name));
            }
        }

        // sce_module is optional, but if present it must be a directory, judged by the S_IFMT bits
        // of stat[0].
        final Deque<String> pending = new ArrayDeque<>();
        final long[] moduleStatus =
                library.stat(baseDirectory + "/sce_module");
        if (moduleStatus != null) {
            if ((moduleStatus[0] & OsConstants.S_IFMT) !=
                    OsConstants.S_IFDIR) {
                throw new IOException(
                        "FEX document manifest module directory is invalid");
            }
            pending.add("sce_module");
        }
        // examined starts at the number of files already listed and grows by one per child, so the
        // walk stops at 200,000 entries; for example, 3 top-level files leave room for 199,997
        // module entries.
        int examined = result.size();
        while (!pending.isEmpty()) {
            checkManifestCancellation();
            // removeLast makes pending a stack, giving depth-first order; the order does not
            // matter because the result is sorted.
            final String directory = pending.removeLast();
            for (final String child : library.list(
                    baseDirectory + "/" + directory)) {
                if (++examined > 200_000) {
                    throw new IOException(
                            "FEX document manifest is too large");
                }
                final String childRelative =
                        directory + "/" + child;
                final long[] childStatus =
                        library.stat(baseDirectory + "/" + childRelative);
                // A child that was listed but can no longer be stat'ed means the tree changed
                // during the walk.
                if (childStatus == null) {
                    throw new IOException(
                            "A game module disappeared during validation");
                }
                // Directories are descended whatever their name, and non-directories not ending in
                // .prx are ignored.
                if ((childStatus[0] & OsConstants.S_IFMT) ==
                        OsConstants.S_IFDIR) {
                    pending.add(childRelative);
                } else if (child.endsWith(".prx")) {
                    result.add(documentExecutable(
                            library, baseDirectory, childRelative));
                }
            }
        }

        // Sorting by UTF-8 bytes gives the same order as the plain-file variant, so the same tree
        // feeds the digest in the same sequence.
        result.sort((first, second) -> compareUtf8(first.relative, second.relative));
        return result;
    }

    /**
     * Requires an existing regular file with a non-negative size, and keeps the stat array as the
     * snapshot that is compared again while hashing.
     */
    private static DocumentExecutable documentExecutable(
            final DocumentRomLibrary library,
            final String baseDirectory,
            final String relative
    ) throws IOException {
        final long[] status =
                library.stat(baseDirectory + "/" + relative);
        if (status == null ||
                (status[0] & OsConstants.S_IFMT) !=
                        OsConstants.S_IFREG ||
                status[1] < 0) {
            throw new IOException(
                    "FEX document manifest requires regular executable files");
        }
        return new DocumentExecutable(relative, status);
    }

    /**
     * Hash eboot.bin, the top-level PRX files and every PRX file below
     * sce_module, rejecting symbolic links and non-regular files.
     */
    static String executableManifestContentId(
            final File executable
    ) throws IOException {
        checkManifestCancellation();
        // toRealPath resolves links in the game path itself; the checks below then forbid links
        // inside it.
        final Path base = executable.toPath().toRealPath();
        if (!Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                    "FEX executable manifest root is not a directory");
        }
        final List<Path> files = new ArrayList<>();
        final Path eboot = base.resolve("eboot.bin");
        requireManifestFile(eboot);
        files.add(eboot);
        // Top-level names ending in .prx must be regular files, so a directory named that way
        // fails requireManifestFile.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(base)) {
            for (final Path entry : stream) {
                checkManifestCancellation();
                if (entry.getFileName().toString().endsWith(".prx")) {
                    requireManifestFile(entry);
                    files.add(entry);
                }
            }
        }

        final Path moduleDirectory = base.resolve("sce_module");
        // An absent sce_module is fine. If its existence cannot be determined, neither exists nor
        // notExists is true, and the call fails.
        if (Files.exists(moduleDirectory, LinkOption.NOFOLLOW_LINKS)) {
            collectManifestModules(moduleDirectory, files);
        } else if (!Files.notExists(moduleDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                    "FEX executable manifest module directory is unreadable");
        }

        // Sorted by the UTF-8 bytes of the slash-separated relative path, so the order does not
        // depend on the directory listing.
        files.sort((left, right) -> compareUtf8(
                relativeManifestPath(base, left), relativeManifestPath(base, right)));
        final MessageDigest digest = sha256();
        digest.update("lumen-fex-executable-manifest-v1\n"
                .getBytes(StandardCharsets.UTF_8));
        final byte[] buffer = new byte[65_536];
        for (final Path file : files) {
            checkManifestCancellation();
            final String relative = relativeManifestPath(base, file);
            // Rejects unpaired surrogates, which getBytes with UTF_8 would replace with '?',
            // letting two different names hash alike; for example, "a" followed by a lone high
            // surrogate would encode as "a?".
            for (int index = 0; index < relative.length(); ++index) {
                char value = relative.charAt(index);
                if (Character.isHighSurrogate(value)) {
                    ++index;
                    if (index >= relative.length() ||
                            !Character.isLowSurrogate(relative.charAt(index))) {
                        throw new IOException(
                                "FEX executable manifest path is not valid UTF-8");
                    }
                } else if (Character.isLowSurrogate(value)) {
                    throw new IOException(
                            "FEX executable manifest path is not valid UTF-8");
                }
            }
            final MessageDigest entryDigest = sha256();
            // Checked again right before opening, and the stream refuses to follow links, so a
            // file replaced by a link since listing fails.
            requireManifestFile(file);
            try (InputStream input = Files.newInputStream(file,
                    StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkManifestCancellation();
                    entryDigest.update(buffer, 0, read);
                }
            }
            digest.update(relative.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(hex(entryDigest.digest())
                    .getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) '\n');
        }
        checkManifestCancellation();
        return hex(digest.digest());
    }

    /**
     * Walks sce_module depth-first with a stack and adds every regular .prx file. Any symbolic
     * link below it fails, and other non-directories are skipped.
     */
    private static void collectManifestModules(
            final Path moduleRoot, final List<Path> files
    ) throws IOException {
        final Deque<Path> pending = new ArrayDeque<>();
        pending.add(moduleRoot);
        while (!pending.isEmpty()) {
            checkManifestCancellation();
            final Path directory = pending.removeLast();
            // The root itself goes through this check, so a sce_module that is a link or a plain
            // file fails.
            final BasicFileAttributes directoryAttributes = Files
                    .readAttributes(directory, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
            if (!directoryAttributes.isDirectory() ||
                    directoryAttributes.isSymbolicLink()) {
                throw new IOException(
                        "FEX executable manifest module directory is invalid");
            }
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(directory)) {
                for (final Path entry : stream) {
                    checkManifestCancellation();
                    final BasicFileAttributes attributes = Files.readAttributes(
                            entry, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    if (attributes.isSymbolicLink()) {
                        throw new IOException(
                                "FEX executable manifest rejects module symbolic links");
                    }
                    if (attributes.isDirectory()) {
                        pending.add(entry);
                    } else if (entry.getFileName().toString()
                            .endsWith(".prx")) {
                        requireManifestFile(entry);
                        files.add(entry);
                    }
                }
            }
        }
    }

    private static void requireManifestFile(
            final Path file
    ) throws IOException {
        final BasicFileAttributes attributes = Files.readAttributes(
                file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Attributes are read without following links, so a link is never reported as a regular
        // file here.
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
            throw new IOException(
                    "FEX executable manifest requires regular executable files");
        }
    }

    /**
     * Converts to '/' separators so that hashed paths take the same form as the document
     * variant's.
     */
    private static String relativeManifestPath(
            final Path base, final Path file
    ) {
        return base.relativize(file).toString().replace(File.separatorChar, '/');
    }

    /**
     * Compares unsigned bytes: "Z" (0x5A) sorts before "a" (0x61), and when one name is a prefix
     * of the other the shorter one sorts first, so "a.prx" precedes "a.prx2".
     */
    private static int compareUtf8(
            final String left, final String right
    ) {
        final byte[] leftBytes = left.getBytes(StandardCharsets.UTF_8);
        final byte[] rightBytes = right.getBytes(StandardCharsets.UTF_8);
        final int shared =
                Math.min(leftBytes.length, rightBytes.length);
        for (int index = 0; index < shared; ++index) {
            final int difference =
                    (leftBytes[index] & 0xff) - (rightBytes[index] & 0xff);
            if (difference != 0) {
                return difference;
            }
        }
        return Integer.compare(leftBytes.length, rightBytes.length);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException error) {
            // Fail instead of deriving a cache identity with another digest.
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Writes two lowercase digits per byte, high nibble first, so 0xA7 gives "a7". A 32-byte
     * SHA-256 becomes 64 characters, the length translationCacheContentId requires.
     */
    private static String hex(final byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        final char[] out = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; ++index) {
            final int value = bytes[index] & 0xff;
            out[index * 2] = digits[value >>> 4];
            out[index * 2 + 1] = digits[value & 0x0f];
        }
        return new String(out);
    }

    /**
     * isInterrupted leaves the flag set, so later interruptible calls still see it.
     */
    private static void checkManifestCancellation() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(
                    "FEX executable manifest validation cancelled");
        }
    }

    /**
     * Pairs a path relative to the game directory with the stat array taken when it was listed;
     * index 0 holds the mode bits and index 1 the size, as the code here uses them.
     */
    private static final class DocumentExecutable {
        final String relative;
        final long[] stat;

        DocumentExecutable(final String relative, final long[] stat) {
            this.relative = relative;
            this.stat = stat;
        }
    }
}
