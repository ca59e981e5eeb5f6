/*
 * Host stand-in, not app code: the process environment that Robolectric's libcore leaves out
 * (environ returns null and setenv does nothing there). It starts from this JVM's environment.
 */
package lumen.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    private static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>(System.getenv());

    @Implementation
    protected String[] environ() {
        return ENVIRONMENT.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
    }

    @Implementation
    protected String getenv(String name) {
        return ENVIRONMENT.get(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) {
            ENVIRONMENT.put(name, value);
        } else {
            ENVIRONMENT.putIfAbsent(name, value);
        }
    }

    @Implementation
    protected void unsetenv(String name) {
        ENVIRONMENT.remove(name);
    }
}
