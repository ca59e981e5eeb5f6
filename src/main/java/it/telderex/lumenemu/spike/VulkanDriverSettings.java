/*
 * Manages which Vulkan driver the app uses. It lists the choices the device flags allow, keeps one
 * selection as a small quoted string in a private file, copies packaged driver libraries from
 * assets into private directories with SHA-256 checks, and turns the stored selection into launch
 * arguments for a slot. Each device-aware entry point reads flags from VulkanDriverDevice and
 * passes them to an overload that takes explicit flags, where the logic lives. select validates a
 * selection, installs what it needs, then writes the file. selected and runtimeArguments read the
 * file back, downgrade ids the device no longer supports, and fall back to per-slot legacy files
 * or defaults when nothing is saved.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static-only holder; the private constructor blocks instances. The selection ids below are also
 * the exact text written by select and matched by parseSelection.
 */
final class VulkanDriverSettings {
    static final String SYSTEM = "system";
    static final String RECOMMENDED = "recommended";
    static final String MOJO = "mojo-bionic";
    static final String BANNERS = "banners";
    static final String BANNERS_STANDARD = "banners-standard";
    static final String PANVK = "panvk";
    static final String CURRENT = "current";

    /**
     * Path under getFilesDir for the single selection shared by both slots.
     */
    private static final String SELECTION = "GpuDrivers/settings-driver.json";

    /**
     * Install directories under getFilesDir. The *_SHA256 values are lowercase hex digests
     * compared by writeAtomically and passed to verifiedArguments.
     */
    static final String MOJO_DIRECTORY = "GpuDrivers/turnip-mojo-26.1-v2-bionic";
    static final String PANVK_DIRECTORY = "GpuDrivers/panvk-r8";
    static final String BANNERS_DIRECTORY = "GpuDrivers/turnip-banners-20261018-r3-astro";
    static final String MOJO_LIBRARY = "libvulkan_freedreno.so";
    static final String PANVK_LIBRARY = "libvulkan_panfrost.so";
    static final String BANNERS_LIBRARY = "libvulkan_freedreno.so";

    static final String MOJO_SHA256 = "db643e03427f253b9e74304a8b71c4279a2c27fcce85e0adcee51a47c7e9c577";
    static final String PANVK_SHA256 = "5150d3234b5ff24dae40888eae6347c9e193483fbfabe063649fd6d21d5de624";
    static final String BANNERS_SHA256 = "06f01b7063c857f893219560a025f683a6edba11a2452675f54dbb8e1b32b737";

    /**
     * Asset paths that ensureDriverInstalled copies from. They differ from the install
     * directories, which carry their own names.
     */
    private static final String MOJO_ASSET = "GpuDrivers/turnip-mojo-bionic/libvulkan_freedreno.so";
    private static final String PANVK_ASSET = "GpuDrivers/panvk/libvulkan_panfrost.so";
    private static final String BANNERS_ASSET = "GpuDrivers/turnip-banners/libvulkan_freedreno.so";
    private static final String BANNERS_STANDARD_DIRECTORY = "GpuDrivers/turnip-banners-20261018-r3-standard";
    private static final String BANNERS_STANDARD_ASSET = "GpuDrivers/turnip-banners-standard/libvulkan_freedreno.so";
    private static final String BANNERS_STANDARD_SHA256 = "c8d1654331d9f87287cbc44fa5a934348f4b7b5207aa558f83850209eaa3ef1d";

    private VulkanDriverSettings() {}

    /**
     * When hasMaliInterface is true but PanVK cannot be selected, only SYSTEM is offered, with the
     * label from unavailableMaliLabel. Otherwise the flag-based overload builds the list.
     */
    static List<Choice> availableChoices(Context context) throws IOException {
        boolean panvk = VulkanDriverDevice.canSelectPanvk(context);
        if (VulkanDriverDevice.hasMaliInterface() && !panvk) {
            return Collections.singletonList(
                    new Choice(SYSTEM, VulkanDriverDevice.unavailableMaliLabel()));
        }
        return availableChoices(VulkanDriverDevice.isSnapdragon(), panvk,
                VulkanDriverDevice.bannersDriverId());
    }

    /**
     * Defaults panvk to false and bannersDriverId to null, which leaves MOJO and SYSTEM when
     * snapdragon is set, or SYSTEM alone otherwise.
     */
    static List<Choice> availableChoices(boolean snapdragon) {
        return availableChoices(snapdragon, false);
    }

    static List<Choice> availableChoices(boolean snapdragon, boolean panvk) {
        return availableChoices(snapdragon, panvk, null);
    }

    /**
     * Builds choices in display order, with SYSTEM always last. Example: snapdragon with
     * bannersDriverId BANNERS gives RECOMMENDED, MOJO, BANNERS, SYSTEM; with BANNERS_STANDARD it
     * gives MOJO, BANNERS_STANDARD, SYSTEM; not snapdragon but panvk gives PANVK, SYSTEM.
     */
    static List<Choice> availableChoices(boolean snapdragon, boolean panvk,
            String bannersDriverId) {
        List<Choice> choices = new ArrayList<>();
        if (snapdragon) {
            if (BANNERS.equals(bannersDriverId)) {
                // RECOMMENDED is listed only for a BANNERS device id, because selecting it
                // installs both MOJO and BANNERS.
                choices.add(choice(RECOMMENDED));
            }
            choices.add(choice(MOJO));
            // The device id itself becomes the entry, so the list shows whichever Banners variant
            // the device reports.
            if (bannersDriverId != null && hasPackagedBanners()) {
                choices.add(choice(bannersDriverId));
            }
        }
        if (!snapdragon && panvk && hasPackagedPanvk()) {
            choices.add(choice(PANVK));
        }
        choices.add(choice(SYSTEM));
        return choices;
    }

    /**
     * Returns the same SYSTEM-only result as availableChoices for a Mali interface without PanVK.
     * The panvk flag passed on comes from usesMaliProfile, not from canSelectPanvk.
     */
    static Choice selected(Context context) throws IOException {
        if (VulkanDriverDevice.hasMaliInterface()
                && !VulkanDriverDevice.canSelectPanvk(context)) {
            return new Choice(SYSTEM, VulkanDriverDevice.unavailableMaliLabel());
        }
        return selected(context, VulkanDriverDevice.isSnapdragon(), usesMaliProfile(context),
                VulkanDriverDevice.bannersDriverId());
    }

    static Choice selected(Context context, boolean snapdragon) throws IOException {
        return selected(context, snapdragon, false);
    }

    static Choice selected(Context context, boolean snapdragon, boolean panvk)
            throws IOException {
        return selected(context, snapdragon, panvk, null);
    }

    /**
     * Resolves the choice shown in settings. With neither flag set it returns SYSTEM without
     * reading the file. A saved id wins after effectiveSelection downgrades it. A saved
     * RECOMMENDED is rebuilt through combinedChoice with both slots defaulted, so it stays
     * RECOMMENDED only while the defaults still give MOJO and BANNERS. With nothing saved, the two
     * legacy per-slot files decide.
     */
    static Choice selected(Context context, boolean snapdragon, boolean panvk,
            String bannersDriverId) throws IOException {
        if (!snapdragon && !panvk) {
            return choice(SYSTEM);
        }
        String saved = readSelection(context);
        if (saved != null) {
            String effectiveSaved = effectiveSelection(saved, snapdragon, panvk, bannersDriverId);
            if (RECOMMENDED.equals(effectiveSaved)) {
                return combinedChoice(null, null, snapdragon, panvk, bannersDriverId);
            }
            return choice(effectiveSaved);
        }
        // legacyChoice returns null for a missing file, and combinedChoice then puts in that
        // slot's default.
        return combinedChoice(
                legacyChoice(context, "PS4", "ps4-driver.json"),
                legacyChoice(context, "PS5", "ps5-driver.json"),
                snapdragon, panvk, bannersDriverId);
    }

    /**
     * Takes the panvk flag from canSelectPanvk, while selected and runtimeArguments take it from
     * usesMaliProfile.
     */
    static void select(Context context, String selection) throws IOException {
        select(context, selection, VulkanDriverDevice.isSnapdragon(),
                VulkanDriverDevice.canSelectPanvk(context),
                VulkanDriverDevice.bannersDriverId());
    }

    static void select(Context context, String selection, boolean snapdragon)
            throws IOException {
        select(context, selection, snapdragon, false);
    }

    static void select(Context context, String selection, boolean snapdragon,
            boolean panvk) throws IOException {
        select(context, selection, snapdragon, panvk, null);
    }

    /**
     * The checks throw before anything is installed or written, so a rejected selection leaves the
     * previous file in place. Required drivers are installed with repair set before the file is
     * written, so a failed install never leaves the new id stored.
     */
    static void select(Context context, String selection, boolean snapdragon,
            boolean panvk, String bannersDriverId) throws IOException {
        // Only the listed ids pass. CURRENT and null are rejected, because every equals test is
        // false for them.
        if (!SYSTEM.equals(selection) && !MOJO.equals(selection)
                && !BANNERS.equals(selection) && !BANNERS_STANDARD.equals(selection)
                && !RECOMMENDED.equals(selection) && !PANVK.equals(selection)) {
            throw new IOException("Unknown Vulkan driver selection");
        }
        if ((MOJO.equals(selection) || BANNERS.equals(selection)
                || RECOMMENDED.equals(selection)) && !snapdragon) {
            throw new IOException("Turnip drivers require a Snapdragon device; use System driver");
        }
        if (PANVK.equals(selection) && (snapdragon || !panvk)) {
            throw new IOException("PanVK requires a Mali device with the kbase driver");
        }
        if (PANVK.equals(selection) && !hasPackagedPanvk()) {
            throw new IOException("This APK does not include the PanVK driver");
        }
        // RECOMMENDED installs BANNERS, so it needs the same device id as BANNERS itself.
        if ((BANNERS.equals(selection) || RECOMMENDED.equals(selection))
                && (!BANNERS.equals(bannersDriverId) || !hasPackagedBanners())) {
            throw new IOException("This Banners driver requires a supported Adreno 8xx GPU");
        }
        // BANNERS_STANDARD needs the snapdragon flag and a device id exactly equal to it.
        if (BANNERS_STANDARD.equals(selection)
                && (!snapdragon || !selection.equals(bannersDriverId)
                || !hasPackagedBanners())) {
            throw new IOException(
                    "Banners Standard requires a supported Adreno 6xx or 7xx GPU and a packaged driver");
        }
        // Creates or checks GpuDrivers as an app-owned 0700 directory before any install or write
        // under it.
        File directory = privateDirectory(context, "GpuDrivers");
        File file = new File(directory, "settings-driver.json");
        if (MOJO.equals(selection)) {
            ensureMojoInstalled(context, true);
        }
        if (BANNERS.equals(selection) || BANNERS_STANDARD.equals(selection)) {
            ensureBannersInstalled(context, selection, true);
        }
        if (RECOMMENDED.equals(selection)) {
            ensureMojoInstalled(context, true);
            ensureBannersInstalled(context, BANNERS, true);
        }
        if (PANVK.equals(selection)) {
            ensurePanvkInstalled(context, true);
        }
        // The id in double quotes plus a newline is the only form parseSelection accepts. A null
        // hash means no digest check for this file.
        writeAtomically(directory, file,
                new ByteArrayInputStream(("\"" + selection + "\"\n")
                        .getBytes(StandardCharsets.UTF_8)), null);
    }

    /**
     * Device-aware entry for a launch; the panvk flag comes from usesMaliProfile.
     */
    static String[] runtimeArguments(Context context, String slot) throws IOException {
        return runtimeArguments(context, slot, VulkanDriverDevice.isSnapdragon(),
                usesMaliProfile(context), VulkanDriverDevice.bannersDriverId());
    }

    /**
     * && binds tighter than ||, so this is true whenever isMali is, and otherwise only when PanVK
     * is selectable and the saved id is PANVK. Reading the file means an invalid selection throws
     * here.
     */
    private static boolean usesMaliProfile(Context context) throws IOException {
        return VulkanDriverDevice.isMali() || VulkanDriverDevice.canSelectPanvk(context)
                && PANVK.equals(readSelection(context));
    }

    static String[] runtimeArguments(Context context, String slot, boolean snapdragon)
            throws IOException {
        return runtimeArguments(context, slot, snapdragon, false);
    }

    static String[] runtimeArguments(Context context, String slot, boolean snapdragon,
            boolean panvk) throws IOException {
        return runtimeArguments(context, slot, snapdragon, panvk, null);
    }

    /**
     * Returns the argument array for the slot, or null for CURRENT. The legacy flag counts only
     * when nothing is saved, so a saved selection always overrides the old per-slot files.
     */
    static String[] runtimeArguments(Context context, String slot, boolean snapdragon,
            boolean panvk, String bannersDriverId) throws IOException {
        if (!snapdragon && !panvk) {
            return VulkanDriverConfig.systemArguments();
        }
        String directSelection = readSelection(context);
        // Any slot other than "PS4" uses the second legacy file.
        String legacyFile = "PS4".equals(slot) ? "ps4-driver.json" : "ps5-driver.json";
        String selection = resolveSelection(directSelection,
                directSelection == null && hasLegacyConfiguration(context, legacyFile),
                slot, snapdragon, panvk, bannersDriverId);
        // null keeps the existing legacy configuration untouched
        if (CURRENT.equals(selection)) {
            return null;
        }
        if (MOJO.equals(selection)) {
            return mojoArguments(context, slot);
        }
        if (BANNERS.equals(selection) || BANNERS_STANDARD.equals(selection)) {
            return bannersArguments(context, slot, selection);
        }
        if (PANVK.equals(selection)) {
            return panvkArguments(context, slot);
        }
        // SYSTEM, and any other id resolveSelection returns, ends here.
        return VulkanDriverConfig.systemArguments();
    }

    /**
     * Decides the id for one slot. With no flags it gives SYSTEM. Otherwise a saved id, after
     * downgrade, wins, with RECOMMENDED expanded per slot; then an existing legacy file gives
     * CURRENT; then the slot default. Example: saved RECOMMENDED, snapdragon, device id BANNERS
     * gives MOJO for "PS4" and BANNERS for "PS5".
     */
    static String resolveSelection(String directSelection, boolean hasLegacyConfiguration,
            String slot, boolean snapdragon, boolean panvk, String bannersDriverId) {
        if (!snapdragon && !panvk) {
            return SYSTEM;
        }
        String selection = effectiveSelection(directSelection, snapdragon, panvk,
                bannersDriverId);
        if (RECOMMENDED.equals(selection)) {
            // Expanding per slot lets one stored value mean different drivers in the two slots.
            return defaultSelection(slot, snapdragon, panvk, bannersDriverId);
        }
        if (selection != null) {
            return selection;
        }
        if (hasLegacyConfiguration) {
            return CURRENT;
        }
        return defaultSelection(slot, snapdragon, panvk, bannersDriverId);
    }

    static String effectiveSelection(String selection, boolean snapdragon, boolean panvk) {
        return effectiveSelection(selection, snapdragon, panvk, null);
    }

    /**
     * Turns a stored id the device can no longer use into SYSTEM; null, SYSTEM and RECOMMENDED
     * pass through unchanged. Example: BANNERS stored while the device now reports
     * BANNERS_STANDARD gives SYSTEM, not the other variant. RECOMMENDED is not checked here;
     * defaultSelection decides what it expands to.
     */
    static String effectiveSelection(String selection, boolean snapdragon, boolean panvk,
            String bannersDriverId) {
        if (MOJO.equals(selection) && !snapdragon) {
            return SYSTEM;
        }
        if ((BANNERS.equals(selection) || BANNERS_STANDARD.equals(selection))
                && (!snapdragon || !selection.equals(bannersDriverId))) {
            return SYSTEM;
        }
        if (PANVK.equals(selection) && (snapdragon || !panvk)) {
            return SYSTEM;
        }
        return selection;
    }

    /**
     * Installs without repair: a missing library is copied from assets, but an installed one that
     * fails verification is rethrown instead of replaced. The directory, library and hash then go
     * to verifiedArguments.
     */
    private static String[] mojoArguments(Context context, String slot)
            throws IOException {
        ensureMojoInstalled(context, false);
        return VulkanDriverConfig.verifiedArguments(context, slot, MOJO_DIRECTORY,
                MOJO_LIBRARY, MOJO_SHA256);
    }

    private static String[] panvkArguments(Context context, String slot)
            throws IOException {
        ensurePanvkInstalled(context, false);
        return VulkanDriverConfig.verifiedArguments(context, slot, PANVK_DIRECTORY,
                PANVK_LIBRARY, PANVK_SHA256);
    }

    /**
     * The selection picks the directory and hash; both variants use the same library file name.
     */
    private static String[] bannersArguments(Context context, String slot, String selection)
            throws IOException {
        ensureBannersInstalled(context, selection, false);
        boolean standard = BANNERS_STANDARD.equals(selection);
        return VulkanDriverConfig.verifiedArguments(context, slot,
                standard ? BANNERS_STANDARD_DIRECTORY : BANNERS_DIRECTORY,
                BANNERS_LIBRARY,
                standard ? BANNERS_STANDARD_SHA256 : BANNERS_SHA256);
    }

    /**
     * Maps one legacy per-slot file to an id. It gives null when the file is absent and SYSTEM
     * when the first argument is empty. It gives MOJO only when the arguments name the canonical
     * MOJO_DIRECTORY, MOJO_LIBRARY and "adrenotools" and the installed library is accepted, and
     * CURRENT otherwise. The array is indexed up to 2, so it must have at least three elements.
     */
    private static String legacyChoice(Context context, String slot, String fileName)
            throws IOException {
        if (!hasLegacyConfiguration(context, fileName)) {
            return null;
        }
        String[] arguments = VulkanDriverConfig.legacyArguments(context, slot, fileName);
        if (arguments[0].isEmpty()) {
            return SYSTEM;
        }
        // Compared as a string, so the stored path must match this canonical path exactly.
        File mojoDirectory = new File(context.getFilesDir(), MOJO_DIRECTORY)
                .getCanonicalFile();
        if (mojoDirectory.getPath().equals(arguments[0]) && MOJO_LIBRARY.equals(arguments[1])
                && VulkanDriverConfig.ADRENOTOOLS.equals(arguments[2])
                && hasAcceptedMojo(context)) {
            return MOJO;
        }
        return CURRENT;
    }

    /**
     * Goes through exists, which uses lstat, so a symbolic link counts as present even when its
     * target is missing.
     */
    private static boolean hasLegacyConfiguration(Context context, String fileName)
            throws IOException {
        return exists(new File(new File(context.getFilesDir(), "GpuDrivers"), fileName));
    }

    /**
     * With the snapdragon flag, BANNERS is the default only for the "PS5" slot on a BANNERS
     * device, and MOJO in every other case. Without it, PANVK when panvk is set, else SYSTEM. A
     * BANNERS_STANDARD device therefore defaults to MOJO in both slots.
     */
    static String defaultSelection(String slot, boolean snapdragon, boolean panvk,
            String bannersDriverId) {
        if (snapdragon) {
            if (BANNERS.equals(bannersDriverId) && "PS5".equals(slot)) {
                return BANNERS;
            }
            return MOJO;
        }
        if (!snapdragon && panvk && hasPackagedPanvk()) {
            return PANVK;
        }
        return SYSTEM;
    }

    static Choice combinedChoice(String ps4Selection, String ps5Selection, boolean snapdragon) {
        return combinedChoice(ps4Selection, ps5Selection, snapdragon, false, null);
    }

    static Choice combinedChoice(String ps4Selection, String ps5Selection, boolean snapdragon,
            boolean panvk) {
        return combinedChoice(ps4Selection, ps5Selection, snapdragon, panvk, null);
    }

    /**
     * Merges per-slot ids into one display choice after defaulting nulls. MOJO with BANNERS shows
     * as RECOMMENDED, differing ids or CURRENT in both show as CURRENT, and equal ids show as
     * themselves. Example: legacy MOJO for the first slot and no second file on a BANNERS device
     * gives MOJO and BANNERS, so RECOMMENDED.
     */
    static Choice combinedChoice(String ps4Selection, String ps5Selection, boolean snapdragon,
            boolean panvk, String bannersDriverId) {
        if (ps4Selection == null) {
            ps4Selection = defaultSelection("PS4", snapdragon, panvk, bannersDriverId);
        }
        if (ps5Selection == null) {
            ps5Selection = defaultSelection("PS5", snapdragon, panvk, bannersDriverId);
        }
        if (MOJO.equals(ps4Selection) && BANNERS.equals(ps5Selection)) {
            return choice(RECOMMENDED);
        }
        // ps4Selection cannot be null here because of the defaulting above.
        if (!ps4Selection.equals(ps5Selection) || CURRENT.equals(ps4Selection)) {
            return new Choice(CURRENT, "Current configuration");
        }
        return choice(ps4Selection);
    }

    /**
     * Maps an id to its display label; SYSTEM and any id not listed get the system label.
     */
    private static Choice choice(String selection) {
        if (RECOMMENDED.equals(selection)) {
            return new Choice(selection, "Recommended for this device");
        }
        if (BANNERS.equals(selection)) {
            return new Choice(selection, "Turnip Banners (Adreno 8xx)");
        }
        if (BANNERS_STANDARD.equals(selection)) {
            return new Choice(selection,
                    "Turnip Banners Standard (game compatibility untested)");
        }
        if (PANVK.equals(selection)) {
            return new Choice(selection, "PanVK (Experimental for Mali)");
        }
        return new Choice(selection, MOJO.equals(selection)
                ? "Turnip Mojo/Bionic (modified)" : "System driver");
    }

    /**
     * Returns null only when the file is absent. Otherwise the file must pass
     * requirePrivateRegularFile, its canonical path must equal the plain path so no link in it is
     * followed, and it may be at most 64 bytes.
     */
    private static String readSelection(Context context) throws IOException {
        File base = context.getFilesDir().getCanonicalFile();
        File file = new File(base, SELECTION);
        if (!exists(file)) {
            return null;
        }
        try {
            VulkanDriverConfig.requirePrivateRegularFile(file);
        } catch (ErrnoException error) {
            throw new IOException("Cannot inspect the Vulkan driver selection", error);
        }
        if (!file.getCanonicalFile().equals(file) || file.length() > 64) {
            throw new IOException("Invalid Vulkan driver selection path or size");
        }
        byte[] data;
        try (InputStream input = new FileInputStream(file)) {
            // Reads at most 65 bytes. If the file grew after the length check, the longer text
            // matches no accepted form and is rejected.
            data = input.readNBytes(65);
        }
        // The text is decoded without trimming, so any extra whitespace or bytes make parsing
        // fail.
        return parseSelection(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Accepts only the exact quoted-id-plus-newline forms select writes. CURRENT is never stored,
     * so it has no entry here. Anything else throws with a message asking the user to choose
     * again.
     */
    static String parseSelection(String value) throws IOException {
        if ("\"system\"\n".equals(value)) {
            return SYSTEM;
        }
        if ("\"mojo-bionic\"\n".equals(value)) {
            return MOJO;
        }
        if ("\"banners\"\n".equals(value)) {
            return BANNERS;
        }
        if ("\"banners-standard\"\n".equals(value)) {
            return BANNERS_STANDARD;
        }
        if ("\"recommended\"\n".equals(value)) {
            return RECOMMENDED;
        }
        if ("\"panvk\"\n".equals(value)) {
            return PANVK;
        }
        throw new IOException("Invalid Vulkan driver selection; choose a driver again in Settings");
    }

    /**
     * lstat does not follow links, so a dangling link counts as existing. Only ENOENT means
     * absent; any other errno is rethrown as IOException.
     */
    private static boolean exists(File path) throws IOException {
        try {
            Os.lstat(path.getPath());
            return true;
        } catch (ErrnoException error) {
            if (error.errno == OsConstants.ENOENT) {
                return false;
            }
            throw new IOException("Cannot inspect the Vulkan driver path", error);
        }
    }

    private static boolean hasAcceptedMojo(Context context) throws IOException {
        return hasAcceptedDriver(context, "Mojo/Bionic", MOJO_DIRECTORY,
                MOJO_LIBRARY, MOJO_SHA256);
    }

    /**
     * Returns false only when the library is missing. Otherwise verifiedArguments runs and its
     * result is discarded, so any rejection it makes must arrive as an exception, since true is
     * returned after it.
     */
    private static boolean hasAcceptedDriver(Context context, String label, String directory,
            String library, String sha256) throws IOException {
        if (!exists(new File(context.getFilesDir(), directory + "/" + library))) {
            return false;
        }
        VulkanDriverConfig.verifiedArguments(context, label, directory, library, sha256);
        return true;
    }

    private static void ensureMojoInstalled(Context context, boolean repair) throws IOException {
        ensureDriverInstalled(context, repair, "Mojo/Bionic", MOJO_DIRECTORY, MOJO_LIBRARY,
                MOJO_ASSET, MOJO_SHA256);
    }

    private static void ensurePanvkInstalled(Context context, boolean repair) throws IOException {
        if (!hasPackagedPanvk()) {
            throw new IOException("This APK does not include the PanVK driver");
        }
        ensureDriverInstalled(context, repair, "PanVK", PANVK_DIRECTORY, PANVK_LIBRARY,
                PANVK_ASSET, PANVK_SHA256);
    }

    private static void ensureBannersInstalled(Context context, String selection, boolean repair)
            throws IOException {
        if (!hasPackagedBanners()) {
            throw new IOException("This APK does not include the Banners driver");
        }
        boolean standard = BANNERS_STANDARD.equals(selection);
        ensureDriverInstalled(context, repair,
                standard ? "Banners Standard" : "Banners",
                standard ? BANNERS_STANDARD_DIRECTORY : BANNERS_DIRECTORY, BANNERS_LIBRARY,
                standard ? BANNERS_STANDARD_ASSET : BANNERS_ASSET,
                standard ? BANNERS_STANDARD_SHA256 : BANNERS_SHA256);
    }

    /**
     * Returns at once when the installed library is accepted. A missing library is always
     * installed; one that fails verification is rethrown when repair is false and replaced when it
     * is true. The asset goes through writeAtomically with the expected hash, so an asset with a
     * different digest never replaces the destination.
     */
    private static void ensureDriverInstalled(Context context, boolean repair, String label,
            String directory, String library, String asset, String sha256)
            throws IOException {
        try {
            if (hasAcceptedDriver(context, label, directory, library, sha256)) {
                return;
            }
        } catch (IOException invalidInstallation) {
            if (!repair) {
                throw invalidInstallation;
            }
        }
        // The parent comes first because privateDirectory creates only one level with mkdir and
        // checks only that level.
        privateDirectory(context, "GpuDrivers");
        File driverDirectory = privateDirectory(context, directory);
        try (InputStream input = context.getAssets().open(asset)) {
            writeAtomically(driverDirectory, new File(driverDirectory, library), input, sha256);
        }
    }

    private static boolean hasPackagedPanvk() {
        return true;
    }

    private static boolean hasPackagedBanners() {
        return true;
    }

    /**
     * Resolves a path under getFilesDir and requires it to be canonical and strictly inside that
     * base, so ".." segments and links are rejected. The second isDirectory call covers a
     * directory created by someone else between the first check and mkdir. The directory must also
     * be owned by this app's uid before it is set to mode 0700.
     */
    private static File privateDirectory(Context context, String relativePath)
            throws IOException {
        File base = context.getFilesDir().getCanonicalFile();
        File directory = new File(base, relativePath);
        if (!directory.getCanonicalFile().equals(directory)
                || !directory.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Vulkan drivers require canonical internal storage");
        }
        // mkdir creates only the last path component and fails when a parent is missing.
        if (!directory.isDirectory() && !directory.mkdir() && !directory.isDirectory()) {
            throw new IOException("Cannot create the private Vulkan driver directory");
        }
        try {
            StructStat status = Os.lstat(directory.getPath());
            if (!OsConstants.S_ISDIR(status.st_mode)
                    || status.st_uid != android.os.Process.myUid()) {
                throw new IOException("Vulkan driver directory must be private to this app");
            }
            Os.chmod(directory.getPath(), 0700);
            return directory;
        } catch (ErrnoException error) {
            throw new IOException("Cannot secure the private Vulkan driver directory", error);
        }
    }

    /**
     * Writes to a temporary file in the same directory, syncs it, checks the SHA-256 of the
     * written bytes when a hash is given, then renames it over the destination. Readers therefore
     * see either the old file or the complete new one. finally removes the temporary file after
     * any failure; after a successful rename it no longer exists under that name.
     */
    private static void writeAtomically(File directory, File destination, InputStream input,
            String expectedSha256) throws IOException {
        File temporary = File.createTempFile("driver-", ".new", directory);
        try {
            Os.chmod(temporary.getPath(), 0600);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                // Each 64 KiB chunk goes to both the file and the digest, so the hash covers
                // exactly the bytes written.
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Syncing before the rename puts the content on disk before the new name points at
                // it.
                output.getFD().sync();
            }
            if (expectedSha256 != null && !expectedSha256.equals(hex(digest.digest()))) {
                throw new IOException("Packaged Vulkan driver SHA256 mismatch");
            }
            Os.rename(temporary.getPath(), destination.getPath());
        } catch (ErrnoException | NoSuchAlgorithmException error) {
            throw new IOException("Cannot save the Vulkan driver selection", error);
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Writes two lowercase hex digits per byte; masking with 0xff makes negative bytes format as
     * 00 to ff. 32 digest bytes give 64 characters, the length of the *_SHA256 constants.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(64);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Pairs a selection id with its display label. select accepts every id that choice produces
     * except CURRENT, which it rejects.
     */
    static final class Choice {
        final String id;
        final String label;

        Choice(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
