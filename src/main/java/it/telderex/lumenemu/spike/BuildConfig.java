package it.telderex.lumenemu.spike;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.telderex.lumenemu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fexLab";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.1.8-spike-fexlab";
  public static final boolean LUMEN_ALL_FILES_ACCESS = true;
  public static final boolean LUMEN_ANDROID_DYNAREC_PROBE = false;
  public static final boolean LUMEN_ANDROID_DYNAREC_SELECTIVE_NODA = false;
  public static final boolean LUMEN_ANDROID_FEXCORE_LAB = true;
  public static final boolean LUMEN_BANNERS_DRIVER = true;
  public static final boolean LUMEN_FULL_RUNTIME = true;
  public static final boolean LUMEN_PANVK_DRIVER = true;
  public static final boolean LUMEN_PRIVATE_VULKAN_DRIVER = true;
  public static final boolean LUMEN_PS5_DIRECT_FEX = true;
  public static final boolean LUMEN_PS5_FEX_C13 = false;
  public static final boolean LUMEN_WITH_QEMU_TCG = false;
}
