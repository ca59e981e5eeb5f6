/*
 * Forwards to VulkanDriverConfig.ps5Arguments; the runtime activity's getArguments reads three
 * strings from the result.
 */
package it.telderex.lumenemu.spike;

import android.content.Context;

import java.io.IOException;

final class Ps5VulkanDriverConfig {
    private Ps5VulkanDriverConfig() {
    }

    static String[] arguments(Context context) throws IOException {
        return VulkanDriverConfig.ps5Arguments(context);
    }
}
