/*
 * Installs, checks and removes the bundled Succi benchmark payload under app-private storage.
 * libraryGame compares a stored digest marker with the bundled checksum asset and calls prepare
 * when they differ. prepare extracts the zip asset into a staging sibling while hashing it,
 * validates the result and swaps it into place with atomic renames. validate and validatePayload
 * confirm that a selected directory is exactly the fixed benchmark path and that its marker JSON
 * and eboot.bin hash agree. delete and restoreForExplicitLaunch toggle a shared-preferences
 * tombstone that hides the entry, and the synchronized methods serialize installing and deleting.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.content.Intent;

import it.telderex.lumenemu.spike.model.GameRecord;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Explicitly requested benchmark wrapper around the bundled Succi demo.
 */
final class SucciBenchmark
{
    static final String DATA_DIRECTORY = "succi-benchmark-v1";
    static final String TITLE_ID = "SUCC00001";
    static final String ARGUMENT = "succi-demo-v2";
    static final String ASSET = "Benchmarks/succi-benchmark.zip";
    static final String REQUEST = "succi-test-request";
    static final String STATUS = "succi-test-status.json";
    static final String RESULT = "succi-benchmark-result.json";
    static final String EXTRA = "lumen.succiBenchmark";

    private static final String PREFERENCES = "lumen.bundledBenchmark";
    private static final String REMOVED = "removed";
    private static final String PACKAGE_DIGEST = ".package.sha256";
    /**
     * Caps the total decompressed bytes across all entries, counted in extract, at 256 MiB, so a
     * highly compressed archive cannot fill storage.
     */
    private static final long MAX_EXPANDED_BYTES = 256L * 1024 * 1024;

    private SucciBenchmark()
    {
    }

    static File directory(Context context) throws IOException
    {
        File filesRoot = context.getFilesDir().getCanonicalFile();
        File benchmarkRoot = new File(filesRoot, "benchmarks/succi-v1/roms/" + TITLE_ID);
        // getCanonicalFile resolves symbolic links but getAbsoluteFile does not, so any linked
        // component below the canonical files directory makes the two differ; the path is returned
        // whether or not it exists yet.
        if (!benchmarkRoot.getCanonicalFile().equals(benchmarkRoot.getAbsoluteFile()))
        {
            throw new IOException("The bundled benchmark directory contains a symbolic link.");
        }
        return benchmarkRoot;
    }

    static boolean requested(Intent intent)
    {
        // Only a Boolean TRUE extra counts; a missing extra, a string "true" or a null intent all
        // yield false.
        return intent != null && intent.getExtras() != null
                && Boolean.TRUE.equals(intent.getExtras().get(EXTRA));
    }

    /**
     * Returns the single ordinary bundled game unless the user explicitly deleted it.
     *
     * If the installed payload's digest marker is missing or stale, the payload is
     * prepared again from the bundled asset.
     */
    static synchronized GameRecord libraryGame(Context context) throws IOException
    {
        // The tombstone is checked first, so a benchmark the user deleted is not silently
        // reinstalled by the digest check below.
        if (context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(REMOVED, false))
        {
            return null;
        }

        File benchmarkRoot = directory(context);
        java.nio.file.Path digestFile = benchmarkRoot.toPath().resolve(PACKAGE_DIGEST);
        // The marker is size-capped at 128 bytes before it is read; a missing, linked, oversized
        // or mismatched marker triggers a full reinstall. prepare writes the marker only after
        // every check passes, so a match means a completed install.
        if (!Files.isRegularFile(digestFile, LinkOption.NOFOLLOW_LINKS)
                || Files.size(digestFile) > 128
                || !expectedDigest(context).equals(new String(Files.readAllBytes(digestFile),
                    StandardCharsets.US_ASCII).trim()))
        {
            return GameRecord.bundledSucciBenchmark(prepare(context));
        }

        // Passing false lets request, status or result files left by an earlier run stay without
        // hiding the game from the library; validate checks for them with true before a run.
        validatePayload(benchmarkRoot.toPath(), false);
        // The ROM root is the roms directory, the parent of the SUCC00001 title directory.
        File romRoot = benchmarkRoot.getParentFile();
        GameRecord game = GameLibrary.readGame(romRoot.toPath(), benchmarkRoot.toPath());
        return GameRecord.bundledSucciBenchmark(validateMetadata(game));
    }

    static void restoreForExplicitLaunch(Context context) throws IOException
    {
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(REMOVED, false).commit())
        {
            throw new IOException("Could not restore the included benchmark.");
        }
    }

    static synchronized void delete(Context context, GameRecord requestedGame) throws IOException
    {
        File benchmarkRoot = directory(context);
        // The record must be the bundled one, and its directory must canonicalize to exactly the
        // path directory() returns, so a stale or redirected record cannot pick what gets deleted.
        if (!requestedGame.isBundledBenchmark()
                || !benchmarkRoot.equals(requestedGame.getGameDirectory().getCanonicalFile()))
        {
            throw new IOException("The selected benchmark directory changed. Refresh the library.");
        }

        // Persist the tombstone before touching the payload.  A failed deletion is then
        // unambiguous: the entry is hidden, and cleanup can be reported without replaying files.
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(REMOVED, true).commit())
        {
            throw new IOException("Could not save the benchmark removal.");
        }

        // Two parents up from .../benchmarks/succi-v1/roms/SUCC00001 is .../benchmarks/succi-v1,
        // so the dot-prefixed staging and previous siblings inside roms go as well.
        try
        {
            // Remove the whole benchmark tree, including staging and previous siblings.
            removeTree(benchmarkRoot.toPath().getParent().getParent());
        }
        catch (IOException cleanupFailure)
        {
            throw new IOException("The benchmark is hidden, but some local files could not be deleted.",
                    cleanupFailure);
        }
    }

    private static String expectedDigest(Context context) throws IOException
    {
        // Reads at most 128 bytes, trims whitespace and demands exactly 64 lowercase hex digits;
        // uppercase digits are rejected, which matches the lowercase %02x form prepare compares
        // against.
        try (InputStream checksum = context.getAssets().open("Benchmarks/succi-benchmark.sha256"))
        {
            String digest = new String(checksum.readNBytes(128), StandardCharsets.US_ASCII).trim();
            if (!digest.matches("[0-9a-f]{64}"))
            {
                throw new IOException("Invalid benchmark checksum.");
            }
            return digest;
        }
    }

    /**
     * Installs the checksummed payload atomically. An interrupted extraction can never expose
     * a partially trusted directory as the benchmark's ROM directory.
     */
    static synchronized GameRecord prepare(Context context) throws IOException
    {
        // Staging and previous sit beside the title directory in the same roms folder, so the
        // renames below stay on one filesystem where ATOMIC_MOVE can succeed.
        java.nio.file.Path benchmarkDirectory = directory(context).toPath();
        Files.createDirectories(benchmarkDirectory.getParent());
        java.nio.file.Path staging = benchmarkDirectory
                .resolveSibling("." + TITLE_ID + ".new");
        java.nio.file.Path previous = benchmarkDirectory
                .resolveSibling("." + TITLE_ID + ".previous");
        // Clears staging left by an interrupted earlier run; createDirectory then requires a
        // fresh, empty directory.
        removeTree(staging);
        Files.createDirectory(staging);
        try
        {
            MessageDigest messageDigest;
            try
            {
                messageDigest = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException cannotHash)
            {
                throw new IOException("SHA-256 is unavailable.", cannotHash);
            }
            try (InputStream archive = context.getAssets().open(ASSET);
                 DigestInputStream verified = new DigestInputStream(archive, messageDigest))
            {
                // The digest is fed by the same bytes extract consumes, so the checksum covers
                // exactly the data the files were written from.
                extract(verified, staging);
                byte[] trailing = new byte[8192];
                // Without this, the central directory and end record that ZipInputStream never
                // reads would be left out, and the digest would not match the checksum of the
                // whole asset.
                while (verified.read(trailing) != -1)
                {
                    // Drain ZipInputStream's lookahead so the archive is fully hashed.
                }
            }

            StringBuilder actual = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. byte -1
            // becomes "ff"; 32 bytes give 64 characters.
            for (byte value : messageDigest.digest())
            {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            // A mismatch throws, and the finally block deletes staging, so files from an
            // unverified archive are never moved into place.
            if (!actual.toString().equals(expectedDigest(context)))
            {
                throw new IOException("Bundled benchmark checksum mismatch.");
            }

            // true also requires that no stale test request or result files came with the archive.
            validatePayload(staging, true);
            // Written last, after the checksum and payload checks, so its presence with the right
            // digest is what libraryGame treats as a finished install.
            Files.write(staging.resolve(PACKAGE_DIGEST), actual.toString()
                    .getBytes(StandardCharsets.US_ASCII));
            removeTree(previous);
            // The old install is moved aside rather than deleted, so it can be restored if the
            // next rename fails.
            if (Files.exists(benchmarkDirectory, LinkOption.NOFOLLOW_LINKS))
            {
                Files.move(benchmarkDirectory, previous, StandardCopyOption.ATOMIC_MOVE);
            }
            try
            {
                Files.move(staging, benchmarkDirectory, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException installFailure)
            {
                // Rolls back to the previous install before rethrowing, leaving the benchmark
                // directory as it was.
                if (Files.exists(previous, LinkOption.NOFOLLOW_LINKS))
                {
                    Files.move(previous, benchmarkDirectory, StandardCopyOption.ATOMIC_MOVE);
                }
                throw installFailure;
            }
            // If this removal fails the new install is already in place; a later prepare clears
            // the leftover at the earlier removeTree(previous).
            removeTree(previous);
            // Runs the full validation on the installed location, including the stale-file check
            // and the metadata read back through GameLibrary.
            return validate(context, benchmarkDirectory.getParent().toFile(),
                    benchmarkDirectory.toFile(), TITLE_ID);
        }
        finally
        {
            // After a successful move staging no longer exists, so this returns at once; on any
            // failure it deletes the partial extraction.
            removeTree(staging);
        }
    }

    static GameRecord validate(Context context, File selectedRomRoot, File selectedDirectory,
                               String selectedTitleId) throws IOException
    {
        File expectedRoot = directory(context);
        // Title id, absolute directory and ROM root must all equal the fixed values; the final
        // canonical comparison also rejects a directory reached through a symbolic link.
        if (!TITLE_ID.equals(selectedTitleId) || !expectedRoot.equals(selectedDirectory.getAbsoluteFile())
                || !expectedRoot.getParentFile().equals(selectedRomRoot.getAbsoluteFile())
                || !expectedRoot.equals(selectedDirectory.getCanonicalFile()))
        {
            throw new IOException("The selected test must use the bundled Succi demo.");
        }

        validatePayload(expectedRoot.toPath(), true);
        File romRoot = expectedRoot.getParentFile();
        GameRecord game = GameLibrary.readGame(romRoot.toPath(), expectedRoot.toPath());
        return validateMetadata(game);
    }

    static void validateFreshRun(java.nio.file.Path gameDirectory) throws IOException
    {
        // The .tmp variants are included, so a half-written request or result from an interrupted
        // run also counts as stale.
        String[] staleFiles = {
                RESULT, RESULT + ".tmp", REQUEST, REQUEST + ".tmp", STATUS,
                STATUS + ".tmp", "succi-controller-test"
        };
        for (String staleFile : staleFiles)
        {
            if (Files.exists(gameDirectory.resolve(staleFile), LinkOption.NOFOLLOW_LINKS))
            {
                throw new IOException("The bundled Succi demo contains a stale test request or result.");
            }
        }
    }

    static GameRecord validateMetadata(GameRecord game) throws IOException
    {
        // A null record throws rather than being returned, so callers always get a checked PS4
        // record with the known-system launch profile.
        if (game == null || !TITLE_ID.equals(game.getTitleId())
                || game.getConsoleSystem() != GameRecord.ConsoleSystem.PS4
                || game.getLaunchProfile() != GameRecord.LaunchProfile.KNOWN_SYSTEM)
        {
            throw new IOException("The bundled Succi benchmark metadata is invalid.");
        }
        return game;
    }

    private static void validatePayload(java.nio.file.Path gameDirectory, boolean validateFreshRun)
            throws IOException
    {
        java.nio.file.Path marker = gameDirectory.resolve("succi-benchmark.json");
        java.nio.file.Path eboot = gameDirectory.resolve("eboot.bin");
        // The marker is capped at 4096 bytes before being read into memory, and an empty eboot.bin
        // counts as incomplete.
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                || Files.size(marker) > 4096
                || !Files.isRegularFile(eboot, LinkOption.NOFOLLOW_LINKS)
                || Files.size(eboot) == 0)
        {
            throw new IOException("The bundled Succi benchmark is incomplete or stale.");
        }
        if (validateFreshRun)
        {
            validateFreshRun(gameDirectory);
        }

        try
        {
            JSONObject payload = new JSONObject(new String(Files.readAllBytes(marker), StandardCharsets.UTF_8));
            // getInt, getBoolean and getString throw JSONException on missing keys or wrong types,
            // which the handler below turns into an IOException; every field must hold its fixed
            // expected value.
            if (payload.getInt("version") != 2 || payload.getInt("level") != 8
                    || payload.getInt("controllerLevel") != 1 || !payload.getBoolean("benchmarkOnly")
                    || !ARGUMENT.equals(payload.getString("mode"))
                    || payload.getInt("warmupSeconds") != 5
                    || payload.getInt("measurementSeconds") != 30)
            {
                throw new IOException("Unsupported Succi benchmark payload.");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream executable = Files.newInputStream(eboot))
            {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = executable.read(buffer)) != -1)
                {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest())
            {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            // The executable is bound to the hash recorded in the marker; the marker itself is
            // covered only by the archive checksum at install time.
            if (!actual.toString().equals(payload.getString("ebootSha256")))
            {
                throw new IOException("The Succi benchmark executable checksum does not match.");
            }
        }
        catch (JSONException malformed)
        {
            throw new IOException("Invalid Succi benchmark marker.", malformed);
        }
        catch (NoSuchAlgorithmException cannotHash)
        {
            throw new IOException("SHA-256 is unavailable.", cannotHash);
        }
    }

    static void extract(InputStream archive, java.nio.file.Path destination) throws IOException
    {
        // Normalizing the root gives the resolved entry paths the same form, so the startsWith
        // check below compares like with like.
        java.nio.file.Path root = destination.toAbsolutePath().normalize();
        Set<java.nio.file.Path> extractedPaths = new HashSet<>();
        long expandedBytes = 0;
        byte[] buffer = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(new FilterInputStream(archive)
        {
            @Override
            public void close()
            {
                // Closing the ZipInputStream must not close the underlying stream because
                // prepare() still needs to drain trailing bytes for digest verification.
            }
        }))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                // Interruption is checked once per entry, not inside the copy loop of a single
                // large entry.
                if (Thread.currentThread().isInterrupted())
                {
                    throw new IOException("Benchmark preparation cancelled.");
                }

                String entryName = entry.getName();
                java.nio.file.Path output = root.resolve(entryName).normalize();
                // ZIP uses slashes regardless of the device platform. A backslash is therefore an
                // odd path component, not a Windows path separator, and must not create folders.
                if (entryName.startsWith("/") || entryName.contains("\\") || !output.startsWith(root)
                        || output.equals(root) || !extractedPaths.add(output)
                        || extractedPaths.size() > 2048)
                {
                    throw new IOException("Invalid benchmark archive entry.");
                }
                if (entry.isDirectory())
                {
                    Files.createDirectories(output);
                }
                else
                {
                    // Creates parent folders for files whose directories have no entries of their
                    // own in the archive.
                    Files.createDirectories(output.getParent());
                    try (OutputStream file = Files.newOutputStream(output))
                    {
                        int read;
                        while ((read = zip.read(buffer)) != -1)
                        {
                            // The byte budget is shared across all entries, so many small files
                            // count toward the same 256 MiB limit as one large file.
                            expandedBytes += read;
                            if (expandedBytes > MAX_EXPANDED_BYTES)
                            {
                                throw new IOException("Benchmark archive is too large.");
                            }
                            file.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }

    static void removeTree(java.nio.file.Path target) throws IOException
    {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS))
        {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(target))
        {
            // Reverse ordering places a directory's children, whose paths extend its own, before
            // the directory, so each directory is empty when deleted; Files.walk does not follow
            // links by default, so a link inside is deleted as a link.
            for (java.nio.file.Path path : paths.sorted(Comparator.reverseOrder()).toArray(java.nio.file.Path[]::new))
            {
                Files.delete(path);
            }
        }
    }
}
