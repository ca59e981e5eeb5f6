/*
 * Builds the three-element argument arrays (directory, library, loader) that select the Vulkan
 * driver for the PS4 and PS5 contexts. Settings from VulkanDriverSettings win; otherwise a legacy
 * JSON file under files/GpuDrivers is parsed by parseRecord into directory, library, sha256 and
 * loader, then checked by verifiedArguments. That check requires an app-owned regular file, not
 * group- or world-writable, inside canonical private storage, whose SHA-256 matches. A missing
 * legacy file falls back to systemArguments, and every other failure surfaces as an IOException.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Symmetric loader-aware identity validation for the PS4 and PS5 Vulkan contexts. */
final class VulkanDriverConfig
{
    static final String SYSTEM = "system";
    static final String ADRENOTOOLS = "adrenotools";
    static final String DIRECT_ICD = "direct-icd";

    private VulkanDriverConfig()
    {
    }

    static String[] systemArguments()
    {
        // Same three-slot shape as a verified result: empty directory and library, with the SYSTEM
        // loader in the last slot.
        return new String[]
        {
            "", "", SYSTEM
        };
    }

    static String[] ps4Arguments(Context context) throws IOException
    {
        return selectedArguments(context, "PS4", "ps4-driver.json");
    }

    static String[] ps5Arguments(Context context) throws IOException
    {
        return selectedArguments(context, "PS5", "ps5-driver.json");
    }

    private static String[] selectedArguments(Context context, String label, String fileName)
            throws IOException
    {
        String[] installed = VulkanDriverSettings.runtimeArguments(context, label);
        // null means nothing is installed for this label, so the legacy file decides.
        if (installed != null)
        {
            return installed;
        }
        // Preserve only the strict legacy PS4/PS5 files; their absence remains System.
        return legacyArguments(context, label, fileName);
    }

    static String[] legacyArguments(Context context, String label, String fileName) throws IOException
    {
        File root = context.getFilesDir().getCanonicalFile();
        File configFile = new File(new File(root, "GpuDrivers"), fileName);
        try
        {
            // lstat does not follow links, so only a truly absent path maps to ENOENT and the
            // System fallback; a dangling link counts as present and then fails the checks below.
            Os.lstat(configFile.getPath());
        }
        catch (ErrnoException missing)
        {
            if (missing.errno == OsConstants.ENOENT)
            {
                return systemArguments();
            }
            throw new IOException("cannot inspect " + label + " driver configuration", missing);
        }

        try
        {
            requirePrivateRegularFile(configFile);
            // Canonical equality rejects linked path components; the length check is a first size
            // gate before reading.
            if (!configFile.getCanonicalFile().equals(configFile) || configFile.length() > 4096)
            {
                throw new IOException("invalid " + label + " driver configuration path or size");
            }
            // The buffer is one byte larger than the limit, so a file that grew after the length
            // check reads 4097 bytes and is rejected below.
            byte[] content = new byte[4097];
            int used = 0;
            try (FileInputStream input = new FileInputStream(configFile))
            {
                while (used < content.length)
                {
                    int read = input.read(content, used, content.length - used);
                    if (read == -1)
                    {
                        break;
                    }
                    used += read;
                }
            }
            if (used == 0 || used > 4096)
            {
                throw new IOException("invalid " + label + " driver configuration size");
            }

            JSONObject document = new JSONObject(new String(content, 0, used, StandardCharsets.UTF_8));
            // Copying the keys into a map lets parseRecord count them and reject unknown keys.
            Map<String, Object> values = new HashMap<>();
            Iterator<String> keys = document.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                values.put(key, document.get(key));
            }
            String[] identity = parseRecord(values);
            // identity holds directory, library, sha256 and loader in that order.
            return verifiedArguments(context, label, identity[0], identity[1], identity[2], identity[3]);
        }
        catch (JSONException | ErrnoException error)
        {
            throw new IOException(label + " private driver configuration failed", error);
        }
    }

    /**
     * Relative metadata only resolves under app-private storage, rejects symlinks, and binds
     * directory, library name, and SHA256 together.
     */
    static String[] verifiedArguments(Context context, String label, String relativeDirectory,
                                      String library, String sha256) throws IOException
    {
        // Without an explicit loader the driver is treated as an adrenotools driver.
        return verifiedArguments(context, label, relativeDirectory, library, sha256, ADRENOTOOLS);
    }

    static String[] parseRecord(Map<String, Object> values) throws IOException
    {
        if (values == null || !values.containsKey("directory") || !values.containsKey("library")
                || !values.containsKey("sha256"))
        {
            throw new IOException("unknown or incomplete private driver configuration");
        }
        boolean hasLoader = values.containsKey("loader");
        // Exactly the three required keys plus an optional loader are allowed; an extra key such
        // as "comment" gives 4 keys without a loader, or 5 with one, and is rejected.
        if (values.size() != (hasLoader ? 4 : 3))
        {
            throw new IOException("unknown or incomplete private driver configuration");
        }
        String[] result = new String[4];
        String[] required =
        {
            "directory", "library", "sha256"
        };
        for (int i = 0; i < required.length; i += 1)
        {
            Object value = values.get(required[i]);
            if (!(value instanceof String))
            {
                throw new IOException("private driver " + required[i] + " must be a string");
            }
            result[i] = (String) value;
        }
        // An absent loader defaults to adrenotools, while a JSON null or a number fails the string
        // check.
        Object loader = hasLoader ? values.get("loader") : ADRENOTOOLS;
        if (!(loader instanceof String))
        {
            throw new IOException("private driver loader must be a string");
        }
        result[3] = requireLoader((String) loader);
        return result;
    }

    private static String requireLoader(String value) throws IOException
    {
        if (ADRENOTOOLS.equals(value) || DIRECT_ICD.equals(value))
        {
            return value;
        }
        throw new IOException("unknown private Vulkan driver loader");
    }

    static String[] verifiedArguments(Context context, String label, String relativeDirectory,
                                      String library, String sha256, String loader) throws IOException
    {
        requireLoader(loader);
        File root = context.getFilesDir().getCanonicalFile();
        try
        {
            // The directory must be a non-empty relative path, the library a 1 to 125 character
            // name from a fixed set ending in ".so", and the hash 64 lowercase hex digits.
            if (relativeDirectory.isEmpty() || new File(relativeDirectory).isAbsolute()
                    || !library.matches("[A-Za-z0-9_.-]{1,125}\\.so")
                    || !sha256.matches("[0-9a-f]{64}"))
            {
                throw new IOException("invalid " + label + " driver identity");
            }
            File directory = new File(root, relativeDirectory);
            // Canonical equality rejects ".." segments and links, e.g. "a/../b" canonicalizes
            // differently; appending the separator means the files directory itself, or a sibling
            // such as "files2", fails the prefix test.
            if (!directory.getCanonicalFile().equals(directory) || !directory.isDirectory()
                    || !directory.getPath().startsWith(root.getPath() + File.separator))
            {
                throw new IOException(label + " driver must be in canonical internal storage");
            }
            File module = new File(directory, library);
            requirePrivateRegularFile(module);
            if (!module.getCanonicalFile().equals(module))
            {
                throw new IOException(label + " driver symlink is forbidden");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            try (FileInputStream input = new FileInputStream(module))
            {
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest())
            {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            // contentEquals compares against the builder directly, and any uppercase digit in the
            // configured hash fails here as well.
            if (!sha256.contentEquals(actual))
            {
                throw new IOException(label + " driver SHA256 mismatch");
            }

            // The returned directory is the absolute path under the canonical files directory, not
            // the relative one that was configured.
            return new String[]
            {
                directory.getPath(), library, loader
            };
        }
        catch (NoSuchAlgorithmException | ErrnoException error)
        {
            throw new IOException(label + " private driver configuration failed", error);
        }
    }

    static void requirePrivateRegularFile(File file) throws IOException, ErrnoException
    {
        StructStat metadata = Os.lstat(file.getPath());
        // lstat reports a link as not regular, so links fail; the file must also be owned by this
        // app's uid, have no group or other write bit, and be non-empty.
        if (!OsConstants.S_ISREG(metadata.st_mode) || metadata.st_uid != android.os.Process.myUid()
                || (metadata.st_mode & (OsConstants.S_IWGRP | OsConstants.S_IWOTH)) != 0
                || metadata.st_size <= 0)
        {
            throw new IOException("Vulkan driver file must be regular and private to this app");
        }
    }
}
