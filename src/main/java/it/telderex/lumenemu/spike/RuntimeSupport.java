/*
 * Static checks gate the runtime launch route: which game records qualify, whether a probe's
 * combined output is exactly the expected ready receipt for this device's page size, and whether
 * bundle, eligibility, API level and page size allow the runtime. isLaunchSupported adds the
 * scePs4Ready flag on top of isRuntimePlatformSupported.
 */
package it.telderex.lumenemu.spike;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks whether a game and the device can use the runtime launch route. */
final class RuntimeSupport {
    /**
     * These are the only two page sizes accepted, both by isRuntimePlatformSupported and by the
     * receipt's captured pageSize.
     */
    static final long FOUR_KIB_PAGE_SIZE = 4 * 1024L;
    static final long SIXTEEN_KIB_PAGE_SIZE = 16 * 1024L;
    static final int MIN_ANDROID_API = 33;

    /**
     * The receipt must be the entire output, since \A and \z are used with matches(), so any extra
     * line or a trailing newline fails. Group 1 captures the page size, and logicalCores accepts 2
     * through 255.
     */
    private static final Pattern FEX_CORE_READY_RECEIPT = Pattern.compile(
            "\\ALUMEN_ANDROID_FEXCORE_RUNTIME_V1 ready=1 code=0 abi=1 pageSize="
                    + "(4096|16384) rwxMapped=1 rwxExecuted=1 context=1 signalStop=1 "
                    + "hostBridge=1 hostBridgeExecuted=1 backendRoute=1 hostTargets=1 "
                    + "guestExecuted=1 opt=O2 maxInst=(?:128|5000) smc=mtrack-rx "
                    + "monoHacks=0 mutationBarrier=1 mutationSafepoint=1 "
                    + "mutationScopes=additive-exclusive customIRPrecompile=1 "
                    + "customIRRegenerate=1 rolloverProbe=1 logicalCores=(?:[2-9]|[1-9][0-9]|"
                    + "1[0-9]{2}|2[0-4][0-9]|25[0-5]) guestResult=0x0000000012345678 "
                    + "pin=e17fdf9\\z"
    );

    private RuntimeSupport() {
    }

    /** PS4 and PS5 records can be launched. */
    static boolean isGameLaunchSupported(GameRecord record) {
        return record != null &&
                (record.getConsoleSystem() == GameRecord.ConsoleSystem.PS4 ||
                record.getConsoleSystem() == GameRecord.ConsoleSystem.PS5);
    }

    /** Only PS4 records pass this check. */
    static boolean isPs4GameLaunchSupported(GameRecord record) {
        return record != null &&
                record.getConsoleSystem() == GameRecord.ConsoleSystem.PS4;
    }

    static boolean isFexCoreReadyReceipt(String stdoutAndStderr,
                                         long pageSize) {
        if (stdoutAndStderr == null) {
            return false;
        }
        Matcher matcher = FEX_CORE_READY_RECEIPT.matcher(stdoutAndStderr);
        // parseLong cannot fail here because group 1 is always 4096 or 16384, and that value must
        // equal the device page size passed in.
        return matcher.matches() &&
                Long.parseLong(matcher.group(1)) == pageSize;
    }

    static boolean isLaunchSupported(boolean runtimeBundlePresent,
                                     boolean explicitEligibilityConfirmed,
                                     boolean scePs4Ready,
                                     int sdkInt,
                                     long pageSize) {
        return isRuntimePlatformSupported(
                runtimeBundlePresent,
                explicitEligibilityConfirmed,
                sdkInt,
                pageSize
        ) && scePs4Ready;
    }

    static boolean isRuntimePlatformSupported(
            boolean runtimeBundlePresent,
            boolean explicitEligibilityConfirmed,
            int sdkInt,
            long pageSize
    ) {
        // All four conditions must hold: API 33 with a 16384-byte page passes, but a 65536-byte
        // page fails even with the bundle present and eligibility confirmed.
        return runtimeBundlePresent &&
                explicitEligibilityConfirmed &&
                sdkInt >= MIN_ANDROID_API &&
                (pageSize == FOUR_KIB_PAGE_SIZE || pageSize == SIXTEEN_KIB_PAGE_SIZE);
    }
}
