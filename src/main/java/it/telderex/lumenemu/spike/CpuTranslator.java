/*
 * Defines the two CPU translator values and the intent extra and environment names that carry the
 * choice, and maps any input to one of the two constants or an IllegalArgumentException.
 */
package it.telderex.lumenemu.spike;

public final class CpuTranslator {

    public static final String INTENT_EXTRA = "lumen.cpuTranslator";
    public static final String ENVIRONMENT = "LUMEN_CPU_TRANSLATOR";
    public static final String FEX = "fex";
    public static final String QEMU_TCG = "qemu-tcg";

    private CpuTranslator() {
    }

    public static String validate(Object value) {
        if (FEX.equals(value)) {
            return FEX;
        }
        if (QEMU_TCG.equals(value)) {
            return QEMU_TCG;
        }
        throw new IllegalArgumentException("CPU translator must be fex or qemu-tcg");
    }

    /**
     * A present override wins even when null, and a null override then fails validation; without
     * an override, a null saved value falls back to fex, e.g. resolve(null, false, null) gives
     * fex.
     */
    public static String resolve(String saved, boolean hasOverride, Object overrideValue) {
        return hasOverride ? validate(overrideValue) : validate(saved == null ? FEX : saved);
    }

    public static String label(String value) {
        return QEMU_TCG.equals(validate(value)) ? "QEMU TCG" : "FEX";
    }
}
