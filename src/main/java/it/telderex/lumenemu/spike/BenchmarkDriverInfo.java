/*
 * Builds the driver line shown with benchmark results from Vulkan driver arguments already
 * validated, and recognizes the completed result status.
 */
package it.telderex.lumenemu.spike;

final class BenchmarkDriverInfo {

    private BenchmarkDriverInfo() {
    }

    static String describe(
        String driverDirectory, String sourceBasename,
        boolean hasSnapdragon8GenSeries, boolean pinnedTurnip
    ) {
        // The directory and basename must both be empty, meaning the system driver, or both be
        // set; one empty without the other is rejected.
        if (driverDirectory == null || sourceBasename == null
            || driverDirectory.isEmpty() != sourceBasename.isEmpty()) {
            throw new IllegalArgumentException("Incomplete validated Vulkan driver arguments");
        }
        if (driverDirectory.isEmpty()) {
            return "Driver: System driver\nDevice not optimized ("
                + (hasSnapdragon8GenSeries ? "system driver" : "non-Snapdragon") + ")";
        }
        // Takes 1 to 125 letters, digits, underscores, dots or hyphens followed by .so, e.g.
        // libvulkan_x.so.
        if (!sourceBasename.matches("[A-Za-z0-9_.-]{1,125}\\.so")) {
            throw new IllegalArgumentException("Invalid validated Vulkan driver basename");
        }
        if (pinnedTurnip) {
            return "Driver: Turnip Mojo/Bionic (modified)";
        }
        return "Driver: " + sourceBasename + " (custom)";
    }

    static boolean isCompletedResult(String result) {
        return "complete".equals(result);
    }
}
