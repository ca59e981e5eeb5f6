/*
 * Decides which Vulkan drivers the device can offer: the bundled PanVK driver for supported Mali
 * GPUs, and a "banners" driver id for supported Adreno GPUs on Snapdragon chips. Hardware is
 * probed from sysfs, device nodes and Build fields inside two nested holder classes, so each probe
 * runs once, on first use, and is then fixed for the process. When the kernel exposes a Mali
 * device but no model name, a GPU name from elsewhere can be saved with rememberSystemGpu, and
 * canSelectPanvk later trusts it only on the same build fingerprint.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VulkanDriverDevice {

    private VulkanDriverDevice() {
    }

    static boolean isMali() {
        return MaliHardware.COMPATIBLE;
    }

    static boolean hasMaliInterface() {
        return new File("/dev/mali0").exists();
    }

    private static AtomicFile systemGpuFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "system-vulkan-gpu"));
    }

    /**
     * Accepts a name only when the kernel gave no model, the name is at most 255 characters, and
     * the name itself passes the PanVK model check; an empty or "unknown" name fails because the
     * chip fallback then gets empty values.
     */
    static boolean acceptsSystemGpu(
            boolean maliInterface,
            String kernelModel,
            String systemGpu
    ) {
        return normalize(kernelModel).isEmpty()
                && systemGpu != null
                && systemGpu.length() <= 255
                && isPanvkCompatible(maliInterface, systemGpu);
    }

    static void rememberSystemGpu(Context context, String systemGpu) {
        if (!acceptsSystemGpu(hasMaliInterface(), MaliHardware.MODEL, systemGpu)) return;
        AtomicFile file = systemGpuFile(context);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            var data = new DataOutputStream(out);
            // The fingerprint is written first so that canSelectPanvk can drop the saved name
            // after any system update.
            data.writeUTF(Build.FINGERPRINT);
            data.writeUTF(systemGpu);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            Log.w("LumenVulkan", "Cannot save the system GPU identity", e);
        }
    }

    /**
     * A missing file or a short record throws IOException and yields false; the saved name is
     * checked again on read rather than trusted as stored.
     */
    static boolean canSelectPanvk(Context context) {
        if (isMali()) return true;
        if (!hasMaliInterface() || !normalize(MaliHardware.MODEL).isEmpty()) {
            return false;
        }

        try (var data = new DataInputStream(systemGpuFile(context).openRead())) {
            return Build.FINGERPRINT.equals(data.readUTF())
                    && acceptsSystemGpu(true, MaliHardware.MODEL, data.readUTF());
        } catch (IOException e) {
            return false;
        }
    }

    static boolean isPanvkCompatible(boolean hasMaliInterface, String kernelModel) {
        return isPanvkCompatible(hasMaliInterface, kernelModel, "", "");
    }

    static boolean isPanvkCompatible(
            boolean hasMaliInterface,
            String kernelModel,
            String socManufacturer,
            String socModel
    ) {
        if (!hasMaliInterface) return false;
        String model = normalize(kernelModel);
        if (model.isEmpty()) {
            String manufacturer = normalize(socManufacturer);
            return (manufacturer.equals("spreadtrum") || manufacturer.equals("unisoc"))
                    && normalize(socModel).equals("t606");
        }
        // "Mali-G52 MC2" normalizes to "mali-g52 mc2" and matches. "g520" fails, because after
        // "g52" there is no word boundary before "0".
        return model.matches("(?:mali[- ]+)?g(?:31|51|52|71|72|76|57|68"
                + "|77|78|610|710|615|715|720)(?:\\b.*)?");
    }

    static String unavailableMaliLabel() {
        return normalize(MaliHardware.MODEL).isEmpty()
                ? "System driver (Mali GPU could not be identified for PanVK)"
                : "System driver (Mali GPU not supported by bundled PanVK)";
    }

    static boolean isSnapdragon() {
        return isSnapdragon(Build.SOC_MANUFACTURER, Build.SOC_MODEL, Build.HARDWARE);
    }

    static String bannersDriverId() {
        return BannersHardware.DRIVER_ID;
    }

    /**
     * Reads the Adreno model that the kgsl driver exposes.
     */
    private static String readGpuModel() {
        return readFirstGpuModel("/sys/class/kgsl/kgsl-3d0/gpu_model");
    }

    /**
     * Returns the first readable path with non-blank text, or "" when no path gives any; missing
     * or unreadable paths are skipped.
     */
    private static String readFirstGpuModel(String... paths) {
        for (String path : paths) {
            try (var input = new FileInputStream(path)) {
                byte[] data = input.readNBytes(256);
                // A full 256-byte read may be cut short, so that path is skipped instead of
                // returning a partial name.
                if (data.length == 256) {
                    continue;
                }
                String value = new String(data, StandardCharsets.UTF_8).trim();
                if (!value.isEmpty()) return value;
            } catch (IOException | SecurityException ignored) {
            }
        }
        return "";
    }

    /**
     * Returns null unless a kgsl device exists and the chip is Snapdragon. A reported Adreno model
     * decides by itself, and the SoC model is used only when no Adreno model was read.
     */
    static String bannersDriverId(
            boolean hasKgslDevice,
            boolean snapdragon,
            String adrenoModel,
            String socModel
    ) {
        if (!hasKgslDevice || !snapdragon) return null;
        String model = normalize(adrenoModel);
        if (!model.isEmpty()) {
            // "Adreno (TM) 740" normalizes to "adreno (tm) 740"; group 1 is "740", which gives
            // "banners-standard".
            Matcher matcher = Pattern.compile("adreno\\s*(?:\\(tm\\)\\s*)?([0-9]{3})(?:v[0-9]+)?")
                    .matcher(model);
            // A model that does not parse gives null and does not fall back to the SoC model.
            if (!matcher.matches()) return null;
            String adreno = matcher.group(1);
            if (adreno.matches("810|812|825|829|830|840")) return VulkanDriverSettings.BANNERS;
            if (adreno.matches("605|608|610|612|613|615|616|618|619|620|621|623|630"
                    + "|640|643|644|650|660|663|680|690|702|704|710|720|722|725|730|735|740"
                    + "|750|753")) {
                return VulkanDriverSettings.BANNERS_STANDARD;
            }
            return null;
        }
        model = normalize(socModel);
        // With no Adreno model, "SM8650" becomes "sm8650" and gives "banners-standard".
        if (model.matches("(?:qualcomm )?sm(?:8750|8850)(?:-[a-z0-9]+)?")) {
            return VulkanDriverSettings.BANNERS;
        }
        if (model.matches("(?:qualcomm )?sm(?:8450|8550|8650)(?:-[a-z0-9]+)?")) {
            return VulkanDriverSettings.BANNERS_STANDARD;
        }
        return null;
    }

    /**
     * The first non-empty source decides alone: manufacturer, then SoC model, then hardware. A
     * non-Qualcomm manufacturer returns false even if the SoC model looks like Snapdragon.
     */
    static boolean isSnapdragon(String manufacturer, String socModel, String hardware) {
        String vendor = normalize(manufacturer);
        if (!vendor.isEmpty()) {
            return vendor.equals("qti")
                    || vendor.equals("qcom")
                    || vendor.matches("qualcomm(?: technologies)?(?:,? (?:inc\\.?|incorporated|llc))?");
        }
        String model = normalize(socModel);
        if (!model.isEmpty()) {
            return model.matches("(?:qualcomm )?snapdragon(?: .+)?")
                    || model.matches("(?:qualcomm )?(?:sm[0-9]{4}|sdm[0-9]{3}|msm[0-9]{4})(?:[- ][a-z0-9]+)?");
        }
        return normalize(hardware).equals("qcom");
    }

    /**
     * Null and any case of "unknown" both become "", so callers can treat them as "not reported".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        value = value.trim().toLowerCase(Locale.ROOT);
        return value.equals("unknown") ? "" : value;
    }

    /**
     * Its static fields are computed when the class is first used, and Java runs that
     * initialization only once.
     */
    private static final class MaliHardware {
        static final String MODEL = readFirstGpuModel(
                "/sys/class/misc/mali0/device/gpuinfo",
                "/sys/class/misc/mali0/device/gpu_model");
        /**
         * A Mali device with no model counts as compatible only on a Spreadtrum or Unisoc T606
         * chip.
         */
        static final boolean COMPATIBLE = isPanvkCompatible(
                hasMaliInterface(),
                MODEL,
                Build.SOC_MANUFACTURER,
                Build.SOC_MODEL);
    }

    private static final class BannersHardware {
        static final String DRIVER_ID = bannersDriverId(
                new File("/dev/kgsl-3d0").exists(),
                isSnapdragon(),
                readGpuModel(),
                Build.SOC_MODEL);
    }
}
