/*
 * Immutable description of one game library entry: identifiers, version, on-disk directory,
 * optional artwork, launch profile, console system, and a flag that marks the bundled benchmark
 * copy. The two public constructors chain down to a private one, defaulting the console to PS4 and
 * the flag to false, so only bundledSucciBenchmark can produce a record with the flag set. Every
 * reference is checked non-null at construction except the artwork file.
 */
package it.telderex.lumenemu.spike.model;

import java.io.File;
import java.util.Objects;

public final class GameRecord {
    private final String libraryId;
    private final String title;
    private final String titleId;
    private final String contentId;
    private final String version;
    private final File gameDirectory;
    private final File artworkFile;
    private final LaunchProfile launchProfile;
    private final ConsoleSystem consoleSystem;
    private final boolean bundledBenchmark;

    public GameRecord(String libraryId, String title, String titleId,
                      String contentId, String version, File gameDirectory,
                      File artworkFile, LaunchProfile launchProfile) {
        this(libraryId, title, titleId, contentId, version, gameDirectory, artworkFile,
                launchProfile, ConsoleSystem.PS4);
    }

    public GameRecord(String libraryId, String title, String titleId,
                      String contentId, String version, File gameDirectory,
                      File artworkFile, LaunchProfile launchProfile, ConsoleSystem consoleSystem) {
        this(libraryId, title, titleId, contentId, version, gameDirectory, artworkFile,
                launchProfile, consoleSystem, false);
    }

    /**
     * Sole place where fields are assigned; requireNonNull throws NullPointerException for any
     * missing required value, so a half-built record is never created.
     */
    private GameRecord(String libraryId, String title, String titleId,
                       String contentId, String version, File gameDirectory,
                       File artworkFile, LaunchProfile launchProfile, ConsoleSystem consoleSystem,
                       boolean bundledBenchmark) {
        this.libraryId = Objects.requireNonNull(libraryId);
        this.title = Objects.requireNonNull(title);
        this.titleId = Objects.requireNonNull(titleId);
        this.contentId = Objects.requireNonNull(contentId);
        this.version = Objects.requireNonNull(version);
        this.gameDirectory = Objects.requireNonNull(gameDirectory);
        // Artwork is optional, so getArtworkFile may return null and callers must check it.
        this.artworkFile = artworkFile;
        this.launchProfile = Objects.requireNonNull(launchProfile);
        this.consoleSystem = Objects.requireNonNull(consoleSystem);
        this.bundledBenchmark = bundledBenchmark;
    }

    public String getLibraryId() { return libraryId; }
    public String getTitle() { return title; }
    public String getTitleId() { return titleId; }
    public String getContentId() { return contentId; }
    public String getVersion() { return version; }
    public File getGameDirectory() { return gameDirectory; }
    public File getArtworkFile() { return artworkFile; }
    public LaunchProfile getLaunchProfile() { return launchProfile; }
    public ConsoleSystem getConsoleSystem() { return consoleSystem; }
    public boolean isBundledBenchmark() { return bundledBenchmark; }

    /** Copy of the given record relabelled as the bundled Succi benchmark. */
    public static GameRecord bundledSucciBenchmark(GameRecord source) {
        // Keeps the source's title ID, content ID, version, directory, artwork, profile and
        // console, but replaces the library ID and title with fixed values and sets the benchmark
        // flag; the source record itself is left unchanged.
        return new GameRecord(
                "bundled.succi-benchmark.v1",
                "Succi",
                source.titleId,
                source.contentId,
                source.version,
                source.gameDirectory,
                source.artworkFile,
                source.launchProfile,
                source.consoleSystem,
                true);
    }

    /**
     * Each profile carries a fixed lowercase string, exposed through getIntentValue alongside the
     * constant itself.
     */
    public enum LaunchProfile {
        KNOWN_SYSTEM("known-system"),
        EBOOT_ONLY("eboot-only");

        private final String intentValue;

        LaunchProfile(String intentValue) {
            this.intentValue = intentValue;
        }

        public String getIntentValue() {
            return intentValue;
        }
    }

    /**
     * PS4 is what the eight-argument constructor supplies when no system is given.
     */
    public enum ConsoleSystem {
        PS4,
        PS5
    }
}
